package com.evbetia.player.app.report.upload

import com.evbetia.player.app.conf.IAppContext

/**
 * S3 access for a [PlatformS3Client]: credentials, region, bucket and the path in the bucket
 * under which objects are stored.
 */
class PlatformS3ClientConf(
    val appContext: IAppContext,
    val logName: String?,
    val accessKey: String,
    val secretKey: String,
    val regionName: String,
    val bucketName: String,
    val bucketPath: String,
)
