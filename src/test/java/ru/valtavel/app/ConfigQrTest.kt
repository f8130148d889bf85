/*
 * Checks Prefs.applyConfigJson against the Robolectric application's prefs. An unsigned QR may set
 * the scan mode and the update URL. Server fields need Pro and leave serverUrl empty. A QR with a
 * wrong signature is refused with its own message.
 */
package ru.valtavel.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigQrTest {

    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun unsignedQrAppliesModeAndUpdate() {
        val r = prefs.applyConfigJson("""{"mode":"wedge","update":"http://127.0.0.1:9/upd"}""")
        assertTrue(r.message, r.ok)
        assertEquals(Prefs.MODE_WEDGE, prefs.scanMode)
        assertEquals("http://127.0.0.1:9/upd", prefs.updateUrl)
    }

    @Test
    fun unsignedQrWithServerFieldsNeedsPro() {
        val r = prefs.applyConfigJson("""{"url":"http://127.0.0.1:9","login":"u"}""")
        assertFalse(r.ok)
        assertEquals("", prefs.serverUrl)
    }

    @Test
    fun qrWithWrongSignatureIsRefused() {
        // The signature sits under the field Prefs reads as the signature ("").
        val r = prefs.applyConfigJson("""{"":"00ff","ms_tier":2,"url":"http://127.0.0.1:9"}""")
        assertEquals(Prefs.ConfigApplyResult(false, "Подпись QR неверна"), r)
        // msTierActive stays 0, so the tier field in the refused QR had no effect.
        assertEquals(0, prefs.msTierActive())
    }
}
