/*
 * Describes a remote file in one shape, whether it came from an SFTP listing, an FTP listing or
 * saved JSON, and writes itself back to the JSON form that the JsonObject constructor reads.
 */
package com.evbetia.player.model.widget.ftp

import com.google.gson.JsonObject
import com.jcraft.jsch.ChannelSftp
import org.apache.commons.lang3.StringUtils
import org.apache.commons.net.ftp.FTPFile

/**
 * One file of a server folder: its name, its path on the server, its size (bytes) and its
 * modification time (seconds).
 */
class FtpEntry private constructor(val name: String, val path: String, val size: Long, val timestamp: Long) {

    constructor(json: JsonObject) : this(
        json["name"].asString, json["path"].asString, json["size"].asLong, json["timestamp"].asLong)

    constructor(info: FtpConnectionInfo, entry: ChannelSftp.LsEntry) : this(
        entry.filename, pathOf(info, entry.filename), entry.attrs.size, entry.attrs.mTime.toLong())

    /**
     * FTPFile gives milliseconds, divided down to seconds; a missing timestamp becomes 0.
     */
    constructor(info: FtpConnectionInfo, file: FTPFile) : this(
        file.name, pathOf(info, file.name), file.size, (file.timestamp?.timeInMillis ?: 0L) / 1000)

    fun toJson(): String {
        val json = JsonObject()
        json.addProperty("name", name)
        json.addProperty("path", path)
        json.addProperty("size", size)
        json.addProperty("timestamp", timestamp)
        return json.toString()
    }

    companion object {
        /**
         * Joins dir and name with one slash: dir "pub/" and "a.mp4" give "pub/a.mp4", while a null
         * or empty dir gives "/a.mp4".
         */
        private fun pathOf(info: FtpConnectionInfo, name: String) =
            StringUtils.removeEnd(info.dir ?: "", "/") + "/" + name
    }
}
