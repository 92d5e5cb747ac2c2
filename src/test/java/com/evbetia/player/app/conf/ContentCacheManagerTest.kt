/*
 * Drives one ContentCacheManager through a full cycle on a temporary folder. A string entry and a
 * file entry are stored, and the file is written between lockWrite and unlockWrite together with a
 * signature and a modified time. The entries are then read back, aged out by cleanCacheDir, moved
 * to another folder and cleared.
 */
package com.evbetia.player.app.conf

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentCacheManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun storesFindsTimesAndCleansFiles() {
        val cache = ContentCacheManager(folder.newFolder("cache"))
        cache.store("screen.lobby", "{\"screenKey\":\"lobby\"}")
        cache.lockWrite("media/a b.png")
        cache.getCachedFile("media/a b.png").writeText("png")
        // The signature is taken from the file's content at this moment, so the later rewrite to
        // "changed" makes checkFileSignature return false.
        cache.createSignatureFile("media/a b.png", cache.getCachedFile("media/a b.png"))
        cache.setModifiedTimestamp("media/a b.png", 1_700_000_000_000)
        cache.unlockWrite("media/a b.png")

        assertEquals("{\"screenKey\":\"lobby\"}", cache.getCachedString("screen.lobby"))
        assertTrue(cache.isCached("media/a b.png"))
        assertTrue(cache.checkFileSignature("media/a b.png"))
        assertEquals(1_700_000_000_000, cache.getModifiedTimestamp("media/a b.png"))
        cache.getCachedFile("media/a b.png").writeText("changed")
        assertFalse(cache.checkFileSignature("media/a b.png"))

        // entries not accessed since the start of the round are removed
        cache.cleanCacheDir(System.currentTimeMillis() + 1000)
        // The media file is gone after the cleanup, while the string stored under screen.lobby is
        // still expected to read back unchanged.
        assertFalse(cache.isCached("media/a b.png"))
        assertEquals("{\"screenKey\":\"lobby\"}", cache.getCachedString("screen.lobby"))

        val moved = folder.newFolder("moved")
        cache.moveCacheDir(moved)
        // A fresh manager built on the target folder reads the moved entry, so moveCacheDir
        // carries the content across.
        assertEquals("{\"screenKey\":\"lobby\"}", ContentCacheManager(moved).getCachedString("screen.lobby"))
        assertTrue(cache.clearCacheDir())
        // Once clearCacheDir returns true, not even the string entry remains.
        assertNull(cache.getCachedString("screen.lobby"))
    }
}
