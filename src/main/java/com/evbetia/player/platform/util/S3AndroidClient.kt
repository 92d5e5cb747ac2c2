/*
 * Uploads a file to an S3 bucket using the keys, region, bucket and path prefix in its
 * configuration. Each upload builds a fresh client and shuts it down afterwards, even when putting
 * the object throws. It returns the ETag that S3 reports for the stored object.
 */
package com.evbetia.player.platform.util

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.logging.LogFactory
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.report.upload.PlatformS3Client
import com.evbetia.player.app.report.upload.PlatformS3ClientConf
import com.evbetia.player.app.report.upload.S3PutUploadRequest

import java.io.File

class S3AndroidClient(private val conf: PlatformS3ClientConf) : PlatformS3Client {
    private val logger: ObjectLogger

    init {
        logger = ObjectLogger(conf.appContext.logger, this, conf.logName)
        // This level applies to the AWS SDK's logging as a whole, not only to this client.
        LogFactory.setLevel(LogFactory.Level.WARN)
    }

    override fun upload(putRequest: S3PutUploadRequest): String {
        // Create a client connection based on credentials
        val s3credentials = BasicAWSCredentials(conf.accessKey, conf.secretKey)
        val s3client = AmazonS3Client(s3credentials, Region.getRegion(conf.regionName))

        try {
            // Upload the file as a new object
            return putS3Object(s3client, conf.bucketName, putRequest.objectKey, putRequest.file)
        } finally {
            s3client.shutdown()
        }
    }

    private fun putS3Object(s3: AmazonS3, bucket: String, objectKey: String, file: File ): String {
        // The stored key is the configured prefix, a slash and the request's key. For example,
        // prefix reports and key a.zip give reports/a.zip.
        val objectKeyPath = conf.bucketPath + "/" + objectKey

        // Mask the access key and bucket name in the log
        val auth = conf.accessKey.take(6)
        val bucketHint = bucket.replace("novi", "xx")
        logger.trace("upload auth=${auth}xx bucket=$bucketHint key=$objectKeyPath")

        val putRequest = PutObjectRequest(bucket, objectKeyPath, file)
        val result = s3.putObject(putRequest)
        return result.eTag
    }
}
