/*
 * Chooses the IFtpService implementation for a protocol name; only FTP is exposed from the
 * companion.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext
import org.apache.commons.lang3.NotImplementedException

class FtpServiceFactory (private val appContext: IAppContext){

    /**
     * Matching is exact and case-sensitive, and null or any other string throws
     * NotImplementedException.
     */
    fun getFtpService(type: String?): IFtpService =
        when(type) {
            FTP -> FtpService(appContext)
            FTPS -> {
                FtpSService(appContext)
            }
            SFTP -> SftpService(appContext)
            else ->  throw NotImplementedException("There is no service implemented for $type")
        }


    companion object {
        val FTP = "FTP"
        private val SFTP = "SFTP"
        private val FTPS = "FTPS"

    }
}
