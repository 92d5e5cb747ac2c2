package com.evbetia.player.app.report.upload

import java.io.File

/**
 * A file to store under objectKey, relative to the bucket path.
 */
class S3PutUploadRequest(val objectKey: String, val file: File)
