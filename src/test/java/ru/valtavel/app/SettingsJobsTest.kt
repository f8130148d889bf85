/*
 * Drives SettingsActivity against a local StubApi server whose files live in stub.dir; a new
 * server is made for each test and @After stops it. The tests cover the connection check with a
 * good and a wrong password, and an update offer that either hands the downloaded APK to the
 * installer or refuses it. They also cover unbinding the MS block and a Pro offer that opens only
 * the store page. Results that come back from network threads are awaited with waitUntil, which
 * idles the main looper until the expected toast, dialog or intent appears.
 */
package ru.valtavel.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.DialogInterface
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.valtavel.app.StubApi.Companion.waitUntil

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    private val stub = StubApi()
    /**
     * This Prefs wraps the Robolectric application, and the values the tests set through it before
     * open() are the setup the activity starts with.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @After
    fun stop() = stub.server.stop()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * The earlier toast is cleared first, so the wait can only end on a toast raised by this
     * click; the text of that toast is returned.
     */
    private fun toastAfter(click: () -> Unit): String {
        ShadowToast.reset()
        click()
        waitUntil("toast") { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun testConnectionWithGoodAndWrongPassword() {
        prefs.serverUrl = stub.url
        prefs.login = StubApi.LOGIN
        prefs.password = StubApi.PASSWORD
        val a = open()
        BillingManager(a, prefs).onPurchaseAccepted()
        val ok = toastAfter { a.findViewById<View>(R.id.btnTest).performClick() }
        assertTrue(ok, ok.contains(stub.url))
        // Only the password field changes, so the second check goes to the same server with the
        // wrong password, and its toast must begin with the 401 message.
        a.findViewById<EditText>(R.id.passwordInput).setText("wrong")
        val bad = toastAfter { a.findViewById<View>(R.id.btnTest).performClick() }
        assertTrue(bad, bad.startsWith("Неверный логин/пароль (401)"))
    }

    /**
     * The stub serves a plain file by the last segment of the request path, so the APK and the
     * version.json naming it are reachable under stub.url. prefs.updateUrl then points the update
     * check there, and the package manager is set to allow install requests.
     */
    private fun publish(versionCode: Int, apk: ByteArray) {
        File(stub.dir, "ValtaVel-new.apk").writeBytes(apk)
        File(stub.dir, "version.json").writeText(
            """{"versionCode":$versionCode,"versionName":"1.4.0","apkUrl":"${stub.url}/ValtaVel-new.apk"}""")
        prefs.updateUrl = stub.url
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * Builds a small archive with a single classes.dex entry. Level 0 stores that entry
     * uncompressed, so the result is over 150,000 bytes and the downloaded file passes the 100_000
     * length check at the end of the update test.
     */
    private fun zip(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.setLevel(0)
            z.putNextEntry(ZipEntry("classes.dex"))
            z.write(ByteArray(150_000) { (it % 251).toByte() })
        }
        return out.toByteArray()
    }

    /**
     * The dialog shadow is reset first, so the wait ends only on a dialog opened by this update
     * check and not on one left from before; the dialog that appeared is returned.
     */
    private fun updateDialog(activity: SettingsActivity): android.app.AlertDialog {
        ShadowAlertDialog.reset()
        activity.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToInstaller() {
        publish(15, zip())
        val activity = open()
        val pm = activity.packageManager
        // As the device would read them: this app and the download signed by one key.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).signingInfo = signer
        val apk = File(activity.cacheDir, "updates/ValtaVel-update.apk")
        // The archive info is registered for the exact path cacheDir/updates/ValtaVel-update.apk,
        // the same path the test later checks for the downloaded file.
        shadowOf(pm).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = activity.packageName
            signingInfo = signer
        })
        val offer = updateDialog(activity)
        assertEquals("Доступно обновление 1.4.0", shadowOf(offer).title)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // Polling keeps the first started intent it finds, because the download finishes on
        // another thread and the installer is started only after some turns of the main looper.
        waitUntil("installer") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The installer gets the cached APK through a content URI under the app's fileprovider
        // authority and the updates path.
        assertEquals("content://ru.valtavel.app.fileprovider/updates/ValtaVel-update.apk", started!!.data.toString())
        assertTrue(apk.length() > 100_000)
    }

    @Test
    fun downloadThatIsNotThisAppIsRefused() {
        // The same update is published as in the test above, but no package or signing info is
        // registered for the download, and the app must refuse it.
        publish(15, zip())
        val activity = open()
        updateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait matches the error title rather than any dialog, because the update offer is
        // still the latest dialog when the wait begins.
        waitUntil("error dialog") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Ошибка обновления" }
        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(msg, msg.startsWith("APK не относится к этому приложению"))
        // A refused download must not be left in the cache folder.
        assertFalse(File(activity.cacheDir, "updates/ValtaVel-update.apk").exists())
    }

    @Test
    fun unbindMoySklad() {
        // A non-zero msTier is set before opening so that the MS block starts visible; unbinding
        // must then put the tier back to 0 and hide the block.
        prefs.msTier = 1
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.msBlock).visibility)
        val toast = toastAfter { activity.findViewById<View>(R.id.btnUnbindMs).performClick() }
        assertEquals("МойСклад отключён", toast)
        assertEquals(0, prefs.msTier)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.msBlock).visibility)
    }

    @Test
    fun buyProOffersTheStorePageAndGrantsNothing() {
        val activity = open()
        activity.findViewById<View>(R.id.btnBuyPro).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Pro — свой URL", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog button's handling is run on the main looper before the started intent is
        // read, so the store intent is in the queue by then.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("rustore://apps.rustore.ru/app/ru.valtavel.app",
            shadowOf(activity).nextStartedActivity.data.toString())
        // Leaving for the store must not grant Pro in the stored prefs.
        assertFalse(Entitlements(prefs).isPro)
    }
}
