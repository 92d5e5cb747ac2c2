package com.evbetia.player.app.report.upload

/**
 * Stores files in the S3 bucket of its [PlatformS3ClientConf].
 */
interface PlatformS3Client {
    /**
     * Puts the file under the bucket path and returns the ETag of the stored object.
     */
    fun upload(putRequest: S3PutUploadRequest): String
}
