/*
 * Runs SettingsActivity under Robolectric and then reads what it left in Prefs. After a full
 * create-to-destroy cycle on a fresh install, Pro must not be granted and ads must still show.
 * Clicking the interactive and EAN switches must turn off only needEan.
 */
package ru.valtavel.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsKeysTest {

    @Test
    fun leavingSettingsOnFreshInstallGrantsNoPro() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Pausing, stopping and destroying the activity comes before Entitlements is built, so
        // anything the screen writes while it is leaving is already stored when Entitlements reads
        // it.
        controller.pause().stop().destroy()
        val ent = Entitlements(Prefs(controller.get()))
        assertFalse(ent.isPro)
        assertTrue(ent.showAds)
    }

    @Test
    fun needEanOffLeavesNeedKizAndAskBeforeSend() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.interactiveSwitch).performClick()
        activity.findViewById<android.view.View>(R.id.needEanSwitch).performClick()
        val prefs = Prefs(activity)
        assertFalse(prefs.needEan)
        assertTrue(prefs.needKiz)
        assertTrue(prefs.msAskBeforeSend)
    }
}
