/*
 * Shared base for the FTP-family services: a subclass supplies list(), and listAsJson sorts that
 * listing and builds a JSON text with a "files" array, which fromJson turns back into FtpEntry
 * objects. dispatchExisting and renameFile are helpers for subclass downloads. The first reports
 * an already cached file as fully loaded, and the second moves a finished temporary file onto the
 * cache path. The companion constants hold the buffer size, timeouts and resume count for
 * subclasses.
 */
package com.evbetia.player.model.widget.ftp

import com.google.gson.JsonParser
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.base.Loggable
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Collections

abstract class FtpServiceBase(protected val context: IAppContext) : Loggable(), IFtpService {

    var logger: ILogger = context.logger

    @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
    override fun listAsJson(ftpConnInfo: FtpConnectionInfo): String {
        val files = list(ftpConnInfo)
        // Entries are ordered in place by FtpService.byNameComparator before being serialized.
        Collections.sort(files, FtpService.byNameComparator)
        val sb = StringBuilder("{files:[\n")
        for (file in files) {
            sb.append(file.toJson()).append(",\n")
        }
        // drop the separator after the last entry
        if (sb.length >= 2 && sb[sb.length - 2] == ',') {
            sb.setLength(sb.length - 2)
        }
        sb.append("\n]}")
        return sb.toString()
    }


    override fun fromJson(ftpJson: String): List<FtpEntry> {
        val files = ArrayList<FtpEntry>()
        // An empty input yields an empty list, and array elements that are not JSON objects are
        // skipped.
        if (!StringUtils.isEmpty(ftpJson)) {
            val json = JsonParser().parse(ftpJson).asJsonObject

            val filesArr = json.get("files").asJsonArray
            for (i in 0 until filesArr.size()) {
                if (filesArr[i].isJsonObject) {
                    files.add(FtpEntry(filesArr[i].asJsonObject))
                }
            }
        }
        return files
    }


    /**
     * Size and progress are both set to the file length, so the handler sees a complete load
     * without any transfer.
     */
    protected fun dispatchExisting(cacheFile: File, updateHandler: FtpBinaryUpdateHandler) {
        val length = cacheFile.length()
        updateHandler.loadSize = length
        updateHandler.loadProgress = length
        updateHandler.dispatchProgress(length)
    }

    @Throws(IOException::class)
    protected fun renameFile(cacheTmpFile: File, cacheFile: File) {
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                throw IOException("can not delete old cache file " + cacheFile)
            }
        }
        if (!cacheTmpFile.renameTo(cacheFile)) {
            throw IOException("can not rename new data file to cache file " + cacheFile)
        }
    }

    @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
    protected abstract fun list(ftpConnInfo: FtpConnectionInfo): List<FtpEntry>

    companion object {
        // BUFFER_SIZE is 65536; both timeouts are 20 * 1000, i.e. 20000.
        const val BUFFER_SIZE = 64 * 1024
        const val CONNECT_TIMEOUT = 20 * 1000
        const val DATA_TIMEOUT = 20 * 1000
        const val RESUME_TRIES = 2
    }
}
