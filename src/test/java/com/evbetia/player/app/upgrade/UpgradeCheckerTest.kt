/*
 * Checks that this build offers no upgrade. The upgrade preferences are missing from the settings
 * screen, and an interactive check toasts that upgrade is not supported. The same toast appears
 * even with upgradeVersion set to "latest" and the roottools.access system property set to true.
 */
package com.evbetia.player.app.upgrade

import com.evbetia.player.StandInServerRule
import com.evbetia.player.app.SettingsActivity
import com.evbetia.player.app.conf.AndroidAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpgradeCheckerTest {

    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theUpgradeSettingsAreAbsentAndACheckReportsUnsupportedEvenWithRoot() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(settings.findPreference("upgradeVersion"))
        assertNull(settings.findPreference("upgradeVersionCheckAction"))

        standIn.preferences().edit().putString("upgradeVersion", "latest").commit()
        // The system property is set only around the check and cleared in finally, so later tests
        // do not see it.
        System.setProperty("roottools.access", "true")
        try {
            var done = false
            // The callback flips done, and the rule's waitFor polls it until the check has
            // finished.
            UpgradeChecker(AndroidAppContext.instance).checkInteractively { done = true }
            standIn.waitFor("the check") { done }
        } finally {
            System.clearProperty("roottools.access")
        }
        // The exact toast text, including the reason in parentheses.
        assertEquals("upgrade is ON but is not supported (Not supported on this build)", ShadowToast.getTextOfLatestToast())
    }
}
