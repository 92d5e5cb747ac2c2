package com.evbetia.player.model.base

import java.io.File

/**
 * A model whose content is a downloaded media file; null until it is loaded.
 */
interface IMediaFile {
    val media: File?
}
