/*
 * Exposes the extension of an optional file, taken from its absolute path; with no file set,
 * FilenameUtils returns null.
 */
package com.evbetia.player.ui.view

import java.io.File

import org.apache.commons.io.FilenameUtils

class FileImageViewOptions(private val file: File?) {

    @Suppress("unused")
    fun getExtension(): String? {
        return FilenameUtils.getExtension(file?.absolutePath)
    }
}
