/*
 * Contract for the protocol services: list remote entries as JSON, read that JSON back into
 * entries, and download one entry into a named cache with progress reported through the handler.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.IOException

interface IFtpService {

    @Throws(IOException::class, InterruptedException::class, JSchException::class, SftpException::class)
    fun loadData(ftpEntry: FtpEntry, ftpConnInfo: FtpConnectionInfo,
                 updateHandler: FtpBinaryUpdateHandler, cacheName: String)


    @Throws(IOException::class, JSchException::class, SftpException::class)
    fun listAsJson(ftpConnInfo: FtpConnectionInfo): String

    fun fromJson(ftpJson: String): List<FtpEntry>


}
