/*
 * Contract for applying schedule handling to a set of playlists and releasing it.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.PlaylistModel

interface IPlaylistItemScheduler {
    fun register(playlists: List<PlaylistModel>)
    fun unregister()
}
