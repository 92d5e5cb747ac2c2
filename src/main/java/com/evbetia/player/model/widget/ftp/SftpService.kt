/*
 * Lists and downloads files over SFTP using JSch, opening a fresh session for each request and
 * disconnecting it when the request ends. setupSession connects with the stored host keys and
 * password, getChannel opens an SFTP channel on that session, and list or loadData then use that
 * channel. loadData compares the server's time and size with the cached copy, streams changed
 * files into a ".part" file, and resumes after socket timeouts. It then moves the finished file
 * into the cache under the cache manager's write locks.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.util.time.TimeProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Properties
import java.util.Vector
import org.apache.commons.lang3.StringUtils

class SftpService(context: IAppContext) : FtpServiceBase(context) {
    /**
     * Channel type passed to openChannel; it also shadows the channel parameter name inside
     * listFiles.
     */
    private val sftp = "sftp"
    @Throws(JSchException::class)
    private fun getChannel(session: Session): ChannelSftp {
        // The session must already be connected, so callers only use this after setupSession
        // returns.
        val channel = session.openChannel(sftp)
        channel.connect()
        return channel as ChannelSftp
    }

    @Throws(IOException::class)
    private fun setupSession(info: FtpConnectionInfo): Session {
        try {
            // Create JSch instance
            val jSch = JSch()
            // Host keys are kept in the app's known_hosts: a host's first key is taken, a changed one refused
            val knownHosts = File(context.storageDirectory, "known_hosts")
            // createNewFile leaves an existing file untouched and only creates an empty one the
            // first time.
            knownHosts.createNewFile()
            jSch.setKnownHosts(knownHosts.path)
            // Create a Session to communicate with a server
            val session = jSch.getSession(info.user, info.host, info.port ?: 22)
            // Set password
            session.setPassword(info.pswd)
            // Set connection timeout to 20 seconds
            session.timeout = CONNECT_TIMEOUT
            val config = Properties()
            // Builds the key under which the host is looked up. Port 22 uses the bare host, and
            // any other port uses the bracketed form, e.g. host on 2222 becomes "[host]:2222".
            val hostName = if (session.port == 22) session.host else "[" + session.host + "]:" + session.port
            // If no key is stored under that name, checking is set to "no" so JSch accepts and
            // records the key. Once a key exists it is set to "yes", so a different key fails the
            // connect.
            config["StrictHostKeyChecking"] = if (jSch.hostKeyRepository.getHostKey(hostName, null).isNullOrEmpty()) "no" else "yes"
            session.setConfig(config)
            // Connect to the server
            session.connect()
            return session
        } catch (e: JSchException) {
            // Every JSch failure during connect, including a rejected host key, reaches callers as
            // an IOException.
            throw IOException("Cannot connect to $info", e)
        }
    }

    @Throws(SftpException::class)
    private fun listFiles(sftp: ChannelSftp, info: FtpConnectionInfo): List<FtpEntry> {
        // A null or empty directory lists the server root.
        val path = if (StringUtils.isEmpty(info.dir)) "/" else info.dir
        @Suppress("UNCHECKED_CAST")
        val entries = sftp.ls(path) as Vector<ChannelSftp.LsEntry>
        for (entry in entries) {
            logDebug("file on server: $entry")
        }
        // entries.size is only an upper bound, since directories are dropped below.
        val res = ArrayList<FtpEntry>(entries.size)
        for (entry in entries) {
            // folders, "." and ".." among them, are no files to load
            if (!entry.attrs.isDir) {
                res.add(FtpEntry(info, entry))
            }
        }
        return res
    }

    @Throws(JSchException::class, SftpException::class, IOException::class)
    override fun list(ftpConn: FtpConnectionInfo): List<FtpEntry> {
        logger.debug(this, "ftp list request $ftpConn")
        var session: Session? = null
        try {
            session = setupSession(ftpConn)
            // The channel is not closed on its own, because disconnecting the session in the
            // finally block ends it too.
            return listFiles(getChannel(session), ftpConn)
        } finally {
            if (session != null) {
                session.disconnect()
            }
        }
    }

    @Throws(JSchException::class, SftpException::class, IOException::class, InterruptedException::class)
    override fun loadData(
        ftpEntry: FtpEntry, ftpConnInfo: FtpConnectionInfo,
        updateHandler: FtpBinaryUpdateHandler, cacheName: String
    ) {
        // A negative progress value is raised to 0 before any bytes are counted.
        if (updateHandler.loadProgress < 0) {
            updateHandler.loadProgress = 0
        }
        val appContext = AppContext.getInstance()
        val cacheManager = appContext.cacheManager
        // The ".part" name serves both as the write lock and as the temporary download file.
        val lockName = cacheName + ".part"
        var tmpFile: File? = appContext.cacheManager
            .getCachedFile(lockName)
        val expectedCacheFile: File? = appContext.cacheManager
            .getCachedFile(cacheName)
        // This lock is held through the whole download, and each return path and the catch block
        // release it.
        cacheManager.lockWrite(lockName)
        var session: Session? = null
        var inputStream: InputStream? = null
        var out: OutputStream? = null
        try {
            var modifiedTimestamp: Long = 0
            if (expectedCacheFile!!.exists()) {
                modifiedTimestamp = cacheManager.getModifiedTimestamp(cacheName)
                // Example: if the listed timestamp is 1000, the stored one is 1200 and the sizes
                // match, the cached file is reused without connecting.
                if (ftpEntry.timestamp <= modifiedTimestamp) {
                    if (ftpEntry.size == expectedCacheFile.length()) {
                        if (isLogTrace) {
                            logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading")
                        }
                        dispatchExisting(expectedCacheFile, updateHandler)
                        // Every path except the completed rename ends with
                        // setDownloadFailed(true), including this reuse of the cache.
                        updateHandler.setDownloadFailed(true)
                        if (tmpFile != null) {
                            tmpFile.delete()
                        }
                        cacheManager.unlockWrite(lockName)
                        return
                    }
                }
            }
            logTrace("opening connection to $ftpConnInfo")
            val path = ftpEntry.path
            session = setupSession(ftpConnInfo)
            val channel = getChannel(session)
            // stat may report a missing file, which becomes null here. Any other SFTP error goes
            // to the outer catch.
            val lsEntry = try {
                channel.stat(path)
            } catch (e: SftpException) {
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw e
                null
            }
            if (lsEntry == null) {
                // A file removed on the server is an error only when there is no cached copy to
                // fall back on.
                if (!expectedCacheFile.exists()) {
                    throw IOException("file was removed: " + ftpEntry.name)
                }
                dispatchExisting(expectedCacheFile, updateHandler)
                updateHandler.setDownloadFailed(true)
                if (tmpFile != null) {
                    tmpFile.delete()
                }
                session.disconnect()
                cacheManager.unlockWrite(lockName)
                return
            }
            if (updateHandler.isTerminated) {
                throw InterruptedException("download has been canceled")
            }
            // The server's mtime from stat is the value stored by setModifiedTimestamp later. The
            // next call therefore compares it against the same kind of value.
            val timestamp = lsEntry.mTime.toLong()
            val newSize = lsEntry.size
            // modifiedTimestamp stays 0 when no cache file existed, but the exists() test already
            // rules out that case.
            if (expectedCacheFile.exists() && timestamp <= modifiedTimestamp && newSize == expectedCacheFile.length()) {
                logTrace("ftp file " + ftpEntry.name + " is not modified on list, skip loading")
                dispatchExisting(expectedCacheFile, updateHandler)
                updateHandler.setDownloadFailed(true)
                if (tmpFile != null) {
                    tmpFile.delete()
                }
                session.disconnect()
                cacheManager.unlockWrite(lockName)
                return
            }
            logTrace("updating file " + ftpEntry.name + " from " + ftpConnInfo)
            // Gives the handler the expected total before any bytes arrive.
            updateHandler.setLoadSize(newSize)
            logDebug("reading data from $path on $ftpConnInfo")
            val sftpInputStream = channel[path]
            inputStream = BufferedInputStream(sftpInputStream, 16384)
            // Make sure the tmp file directory exists
            if (!tmpFile!!.parentFile!!.exists()) tmpFile.parentFile!!.mkdirs()
            // The expected size is checked against the free space of the temp file's directory
            // before the file is created.
            if (newSize > tmpFile.parentFile!!.freeSpace) { // Do not save file if not enough space
                throw IOException(
                    "not enough free space to download file " + cacheName + ": it won't be downloaded"
                )
            } else {
                val fos = FileOutputStream(tmpFile)
                out = BufferedOutputStream(fos, 131072)
            }
            // Reads happen in 8 KiB chunks, while the output is buffered in 128 KiB.
            val buffer = ByteArray(1024 * 8)
            var count: Int
            var loadSize: Long = 0
            var lastPing = TimeProvider.elapsedRealtime()
            var reconnectAttempt = 0
            var loaded = false
            try {
                while (!loaded) {
                    try {
                        // read returns -1 at the end of the stream, which ends this loop and marks
                        // the file loaded.
                        while (inputStream!!.read(buffer)
                                .also { count = it } > 0
                        ) {
                            if (updateHandler.isTerminated) {
                                logDebug("handler is terminated, interrupting download")
                                // out is closed and set to null so that the outer catch does not
                                // close it a second time.
                                out!!.close()
                                out = null
                                throw InterruptedException("download has been canceled")
                            }
                            out!!.write(buffer, 0, count)
                            loadSize += count.toLong()
                            // Once more bytes arrive than stat reported, the load size is marked
                            // unknown (-1) for each chunk after that.
                            if (newSize < loadSize) { // more data received than the reported size
                                updateHandler.setLoadSize(-1)
                            }
                            updateHandler.loadProgress = loadSize
                            // loadProgress is updated on every chunk, but dispatchProgress runs at
                            // most about once a second. For example, reads at 0.4 s and 0.9 s send
                            // nothing, and a read at 1.1 s sends one update.
                            if (TimeProvider.elapsedRealtime() - lastPing > 1000L) {
                                lastPing = TimeProvider.elapsedRealtime()
                                updateHandler.dispatchProgress(loadSize)
                            }
                        }
                        loaded = true // Read successfully - exit cycle
                    } catch (timeoutExc: SocketTimeoutException) {
                        logDebug(
                            "timeout while downloading file from the FTP server: "
                                    + timeoutExc.javaClass.simpleName + " " + timeoutExc.message
                        )
                        // reconnectAttempt counts resumes. When it reaches RESUME_TRIES, the
                        // timeout is rethrown to the outer catch.
                        if (reconnectAttempt >= RESUME_TRIES) {
                            throw timeoutExc
                        } // try to reconnect up to 2 times
                        inputStream!!.close()
                        logDebug("try to resume file download")
                        if (session != null) {
                            try {
                                session.disconnect()
                            } catch (abortExc: Throwable) {
                                logDebug("failed to abort FTP connection: " + abortExc.message)
                            }
                        }

                        // session will abort ongoing data transfer, download should continue from loadSize
                        session = setupSession(ftpConnInfo)
                        @Suppress("NAME_SHADOWING") val channel = getChannel(session)
                        // Asks the server to start at byte loadSize, and the still-open output
                        // keeps appending. Example: a timeout after 40960 bytes resumes at byte
                        // 40960.
                        val sftpInputStream = channel.get(path, null, loadSize) ?: throw timeoutExc
                        inputStream = BufferedInputStream(sftpInputStream, 16384)
                        reconnectAttempt++
                    }
                }
                // Flushes the 128 KiB buffer before the finally block closes the stream.
                out?.flush()
            } finally {
                out?.close()
            }
            if (isLogDebug) {
                logDebug("done reading data from $path on $ftpConnInfo")
            }
            // The length checks below read the size from disk, after the stream has been closed.
            tmpFile = File(tmpFile.absolutePath)
            // This can happen on low storge devices, when space is not enough
            if (tmpFile!!.length() < loadSize && loadSize > 0L) {
                throw IOException("error writing to disk")
            }
            // Any result under 2 bytes, even a 1-byte file, counts as empty.
            if (tmpFile!!.length() < 2L) { // empty file content
                throw IOException("empty content received")
            }
            // Replace cache file
            cacheManager.lockWrite(cacheName)
            try {
                // Create sign file
                cacheManager.createSignatureFile(cacheName, tmpFile)
                renameFile(tmpFile, expectedCacheFile)
                // Stores the server mtime that the checks at the start compare against on the next
                // call.
                cacheManager.setModifiedTimestamp(cacheName, timestamp)
            } finally {
                cacheManager.unlockWrite(cacheName)
            }
            logDebug(
                "renamed tmp to cache file " + expectedCacheFile + " for " + path + "  on " + ftpConnInfo
            )
            // Dispatch load finish
            updateHandler.dispatchProgress(loadSize)
            updateHandler.setDownloadFailed(false)
            tmpFile.delete()
            try {
                inputStream?.close()
            } catch (e: Exception) {
                logError("error closing in")
            }
            session?.disconnect()
            cacheManager.unlockWrite(lockName)
        } catch (th: Throwable) {
            updateHandler.setDownloadFailed(true)
            if (tmpFile != null) {
                tmpFile.delete()
            }
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    logError("error closing in")
                }
            }
            if (out != null) {
                try {
                    out.close()
                } catch (e: Exception) {
                    logError("error closing out")
                }
            }
            session?.disconnect()
            cacheManager.unlockWrite(lockName)
            throw th
        }
    }
}
