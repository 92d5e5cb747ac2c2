package com.evbetia.player.app.conf

import com.evbetia.player.app.store.SharedStore

/**
 * Settings and profile data for the screens.
 */
interface IDependenciesProvider {
    val sharedStore: SharedStore
    val userProfileProperties: UserProfileProperties
}
