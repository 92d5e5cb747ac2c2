/*
 * Lists and downloads a server folder's files over FTP, opening a logged-in connection per call
 * and closing it afterwards. loadData reuses a cached copy that is as new and as large; otherwise
 * it streams the file into a locked ".part" file, reports progress to the handler and, on a socket
 * timeout, reconnects and restarts at the bytes already written. Only a complete file is renamed
 * into place, with its signature and server timestamp; once the download starts, the temporary
 * file and lock are released on every exit.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.util.time.TimeProvider
import org.apache.commons.lang3.StringUtils
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Duration

/**
 * Plain FTP (passive, binary) through commons-net. A download that times out is resumed where it
 * stopped, up to RESUME_TRIES times.
 */
open class FtpService(context: IAppContext) : FtpServiceBase(context) {

    protected open fun createClient(): FTPClient = FTPClient()

    /**
     * A connected and logged in client; close it with [close].
     */
    @Throws(IOException::class)
    protected open fun connect(info: FtpConnectionInfo): FTPClient {
        val ftp = createClient()
        // Set before connect so they cover the control connection and all data transfers.
        ftp.connectTimeout = CONNECT_TIMEOUT
        ftp.setDataTimeout(Duration.ofMillis(DATA_TIMEOUT.toLong()))
        ftp.bufferSize = BUFFER_SIZE
        try {
            ftp.connect(info.host, info.port ?: ftp.defaultPort)
            // A non-2xx greeting or a refused login fails; the message omits the password.
            if (!FTPReply.isPositiveCompletion(ftp.replyCode) || !ftp.login(info.user, info.pswd)) {
                throw IOException("Cannot log in to $info: ${ftp.replyString}")
            }
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            return ftp
        } catch (e: IOException) {
            close(ftp)
            throw e
        }
    }

    protected fun close(ftp: FTPClient) {
        try {
            if (ftp.isConnected) {
                ftp.disconnect()
            }
        } catch (e: IOException) {
            logDebug("failed to close FTP connection: " + e.message)
        }
    }

    @Throws(IOException::class)
    override fun list(ftpConnInfo: FtpConnectionInfo): List<FtpEntry> {
        logger.debug(this, "ftp list request $ftpConnInfo")
        val ftp = connect(ftpConnInfo)
        try {
            // A null or empty dir lists the root; isFile drops folders and links.
            val dir = if (StringUtils.isEmpty(ftpConnInfo.dir)) "/" else ftpConnInfo.dir
            return ftp.listFiles(dir).filter { it.isFile }.map { FtpEntry(ftpConnInfo, it) }
        } finally {
            close(ftp)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun loadData(ftpEntry: FtpEntry, ftpConnInfo: FtpConnectionInfo,
                          updateHandler: FtpBinaryUpdateHandler, cacheName: String) {
        val cacheManager = context.cacheManager
        val expectedCacheFile = cacheManager.getCachedFile(cacheName)
        // For example, a re-upload with the same size but a later timestamp is fetched again.
        if (expectedCacheFile.exists() && ftpEntry.timestamp <= cacheManager.getModifiedTimestamp(cacheName)
            && ftpEntry.size == expectedCacheFile.length()) {
            logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading")
            dispatchExisting(expectedCacheFile, updateHandler)
            updateHandler.setDownloadFailed(false)
            return
        }
        // The .part name stays write-locked until the finally block.
        val lockName = "$cacheName.part"
        val tmpFile = cacheManager.getCachedFile(lockName)
        cacheManager.lockWrite(lockName)
        var ftp: FTPClient? = null
        try {
            var client = connect(ftpConnInfo)
            ftp = client
            updateHandler.loadSize = ftpEntry.size
            // The whole size must fit in the cache folder's free space before any byte is fetched.
            if (ftpEntry.size > tmpFile.parentFile!!.freeSpace) {
                throw IOException("not enough free space to download file $cacheName: it won't be downloaded")
            }
            var loadSize = 0L
            var lastPing = TimeProvider.elapsedRealtime()
            var resumeAttempt = 0
            val out = BufferedOutputStream(FileOutputStream(tmpFile), BUFFER_SIZE)
            try {
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    // Zero at first; after a timeout, the bytes already in out, so the server
                    // sends only the rest.
                    client.setRestartOffset(loadSize)
                    val input = client.retrieveFileStream(ftpEntry.path)
                        ?: throw IOException("can not read " + ftpEntry.path + " from " + ftpConnInfo + ": " + client.replyString)
                    try {
                        input.use {
                            var count: Int
                            while (input.read(buffer).also { count = it } > 0) {
                                // Checked per 8 KiB read, so a cancel stops within one chunk.
                                if (updateHandler.isTerminated) {
                                    throw InterruptedException("download has been canceled")
                                }
                                out.write(buffer, 0, count)
                                loadSize += count
                                updateHandler.loadProgress = loadSize
                                // Progress events go out at most about once a second; loadProgress
                                // tracks every chunk.
                                if (TimeProvider.elapsedRealtime() - lastPing > 1000L) {
                                    lastPing = TimeProvider.elapsedRealtime()
                                    updateHandler.dispatchProgress(loadSize)
                                }
                            }
                        }
                        // The server's closing reply must be read; a failure reply fails the
                        // download even though bytes arrived.
                        if (!client.completePendingCommand()) {
                            throw IOException("download of " + ftpEntry.path + " has failed: " + client.replyString)
                        }
                        break
                    } catch (timeoutExc: SocketTimeoutException) {
                        // A limit of 3 would resume three times and rethrow the fourth timeout.
                        if (resumeAttempt++ >= RESUME_TRIES) {
                            throw timeoutExc
                        }
                        logDebug("timeout while downloading " + ftpEntry.path + ", resuming at " + loadSize)
                        // ftp follows client so the finally block closes the newest connection.
                        close(client)
                        client = connect(ftpConnInfo)
                        ftp = client
                    }
                }
            } finally {
                out.close()
            }
            // Fewer bytes on disk than counted, or under 2 bytes, fails here and keeps the old
            // cache file.
            if (tmpFile.length() < loadSize || loadSize < 2L) {
                throw IOException("error writing to disk or empty content received")
            }
            // Signature, rename and stored timestamp change under the entry's lock; the skip check
            // above reads that timestamp.
            cacheManager.lockWrite(cacheName)
            try {
                cacheManager.createSignatureFile(cacheName, tmpFile)
                renameFile(tmpFile, expectedCacheFile)
                cacheManager.setModifiedTimestamp(cacheName, ftpEntry.timestamp)
            } finally {
                cacheManager.unlockWrite(cacheName)
            }
            // A last report of the full count, which the throttle may have skipped.
            updateHandler.dispatchProgress(loadSize)
            updateHandler.setDownloadFailed(false)
        } catch (th: Throwable) {
            // Every error, cancellation included, marks the download failed before propagating.
            updateHandler.setDownloadFailed(true)
            throw th
        } finally {
            tmpFile.delete()
            ftp?.let { close(it) }
            cacheManager.unlockWrite(lockName)
        }
    }

    companion object {
        val byNameComparator: Comparator<FtpEntry> = compareBy { it.name }
    }
}
