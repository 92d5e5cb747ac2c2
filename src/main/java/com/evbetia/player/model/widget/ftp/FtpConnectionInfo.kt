package com.evbetia.player.model.widget.ftp

import com.google.gson.annotations.Expose

/**
 * Server, account and folder of an FTP widget's files; an empty dir is the root folder, a null
 * port the protocol's default.
 */
class FtpConnectionInfo {
    @Expose
    var host: String? = null
    @Expose
    var port: Int? = null
    @Expose
    var user: String? = null
    @Expose
    var pswd: String? = null
    @Expose
    var dir: String? = null

    /**
     * The password is left out.
     */
    override fun toString() = "$user@$host${if (port != null) ":$port" else ""}/${dir ?: ""}"
}
