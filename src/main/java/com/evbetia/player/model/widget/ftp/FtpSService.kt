/*
 * Adds TLS protection of the data channel on top of FtpService's connect by swapping in an
 * FTPSClient.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPSClient
import java.io.IOException

/**
 * FTP over explicit TLS: the control connection and the data connections are encrypted.
 */
class FtpSService(context: IAppContext) : FtpService(context) {

    override fun createClient(): FTPClient = FTPSClient()

    @Throws(IOException::class)
    override fun connect(info: FtpConnectionInfo): FTPClient {
        val ftps = super.connect(info) as FTPSClient
        try {
            // PBSZ 0 must precede PROT P, which turns on encryption of data connections; on
            // failure the half-set-up client is closed before rethrowing.
            ftps.execPBSZ(0)
            ftps.execPROT("P")
        } catch (e: IOException) {
            close(ftps)
            throw e
        }
        return ftps
    }
}
