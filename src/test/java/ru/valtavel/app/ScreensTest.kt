/*
 * Checks the screens on a fresh install. SettingsActivity must show the free tariff text with the
 * buy-Pro button visible, and its privacy button must open Prefs.PRIVACY_URL as an ACTION_VIEW
 * intent. SupportActivity must start with its empty-history note shown and no rows.
 */
package ru.valtavel.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun settingsShowsFreeTariffOnFreshInstall() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.entitlementText).text.toString()
        // The shown text is passed as the assertion message, so a failing run prints what the
        // screen actually says.
        assertTrue(text, text.startsWith("Тариф: Бесплатный"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnBuyPro).visibility)
    }

    @Test
    fun privacyOpensItsPage() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnPrivacy).performClick()
        // nextStartedActivity takes the next intent the activity started off Robolectric's queue
        // and is null if the click launched nothing.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Prefs.PRIVACY_URL, intent.dataString)
    }

    @Test
    fun supportShowsEmptyHistory() {
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyEmpty).visibility)
        // The rows are counted through the activity's binding rather than by id, and a fresh
        // install must have none.
        assertEquals(0, activity.binding.historyBox.childCount)
    }
}
