/*
 * Drives MainActivity under Robolectric against a StubApi server that keeps its state as files in
 * stub.dir. Tests write queue, code and reply files before launch, then read the files the app
 * wrote. Each test launches the screen from the manifest's launcher intent. It feeds codes through
 * the wedge field's IME action or through PreviewView frames drawn by zxing's writer, then checks
 * status text, the list, visibility and dialogs. Background work is awaited with waitUntil, which
 * polls a condition. Tariffs are set in Prefs before launch, because the screen reads them in
 * onResume.
 */
package ru.valtavel.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator
import ru.valtavel.app.StubApi.Companion.waitUntil

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * A new stub server per test instance, stopped after each test.
     */
    private val stub = StubApi()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These prefs share the application with the activity, so values written here are the ones the
     * screen reads.
     */
    private val prefs = Prefs(app)

    @After
    fun stop() = stub.server.stop()

    /** Starts the screen the launcher starts, from the manifest's MAIN/LAUNCHER intent. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup runs create, start and resume, so the onResume jobs (assignment load, support
        // fetch, update check) start during launch.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Sets the text, then fires IME_ACTION_DONE with no key event, which takes the null-event
     * branch of the screen's listener.
     */
    private fun MainActivity.wedge(code: String) {
        val input = requireViewById<TextView>(R.id.wedgeInput)
        input.text = code
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * Gathers the text of every TextView under v, depth first, in child order; other views add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A device bound to MoySklad at [tier], as a verified licence leaves the prefs. */
    private fun moySklad(tier: Int) {
        // The ANDROID_ID "dev-1" matches the per-device file name that queue writes to
        // (ms/dev-1.json).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        prefs.msTier = tier
        prefs.msBaseUrl = stub.url
    }

    private fun queue(vararg docs: String) {
        File(stub.dir, "ms").mkdirs()
        // current 0 makes the first document current. queue() with no arguments writes an empty
        // docs list, which the stub answers as no current job.
        File(stub.dir, "ms/dev-1.json").writeText("""{"current":0,"docs":[${docs.joinToString(",")}]}""")
    }

    /**
     * Only Milk has a barcodes list, and its EAN 4600000000008 matches its GTIN. Kefir has only a
     * GTIN, so its KIZ is the wrong one after a Milk EAN.
     */
    private val milkAndKefir = """{"doc_type":"demand","demand_no":"D-7","items":[
        {"name":"Молоко","gtin":"04600000000008","barcodes":["4600000000008"],"cell":"A1","total":2,"remain":2,"scanned":0,"position_id":"p1"},
        {"name":"Кефир","gtin":"04607000000007","cell":"B2","total":1,"remain":1,"scanned":0,"position_id":"p2"}]}"""

    /**
     * Puts a 20-pixel white margin around the encoded matrix as a quiet zone. EAN-13 is requested
     * at 240 by 120, everything else at 240 square. Pixel i maps to x = i % w - pad and y = i / w
     * - pad, and only points inside the matrix that are set turn black.
     */
    private fun frame(text: String, format: BarcodeFormat): Bitmap {
        val m = MultiFormatWriter().encode(text, format, 240, if (format == BarcodeFormat.EAN_13) 120 else 240)
        val pad = 20
        val w = m.width + 2 * pad
        val h = m.height + 2 * pad
        val px = IntArray(w * h) { i ->
            val x = i % w - pad
            val y = i / w - pad
            if (x in 0 until m.width && y in 0 until m.height && m[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    /**
     * A GS character ends the serial, and everything from GS on is dropped from the listed code.
     */
    @Test
    fun wedgeScanJoinsTheListWithoutCryptoTail() {
        val a = launch().get()
        a.wedge("0104600000000008215abcdef\u001D93abcd")
        assertEquals("0104600000000008215abcdef", a.text(R.id.codesList))
        assertEquals("Кодов: 1", a.text(R.id.countText))
        // No GS: the tail is 91 + key + 92 + crypto, and the serial itself holds "91".
        a.wedge("010460000000000821AB91cdEFghIJk91EE0692dGVzdGNyeXB0bw==")
        // The second code is cut at the tail that ends it, not at the first "91" in the serial, so
        // AB91cdEFghIJk stays whole.
        assertEquals("0104600000000008215abcdef\n010460000000000821AB91cdEFghIJk", a.text(R.id.codesList))
    }

    /**
     * The permission is granted before launch, so the camera button starts the frame loop with no
     * request. After a DataMatrix and an EAN-13 the list holds both, and the config QR switches
     * the screen to wedge mode.
     */
    @Test
    fun cameraFramesAreDecoded() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = launch().get()
        a.requireViewById<View>(R.id.btnModeCamera).performClick()
        val preview = a.requireViewById<androidx.camera.view.PreviewView>(R.id.previewView)
        preview.showFrame(frame("0104600000000008215abcdef\u001D93abcd", BarcodeFormat.DATA_MATRIX))
        waitUntil("DataMatrix") { a.text(R.id.countText) == "Кодов: 1" }
        preview.showFrame(frame("4600000000008", BarcodeFormat.EAN_13))
        waitUntil("EAN-13") { a.text(R.id.countText) == "Кодов: 2" }
        assertEquals("0104600000000008215abcdef\n4600000000008", a.text(R.id.codesList))
        preview.showFrame(frame("""{"mode":"wedge"}""", BarcodeFormat.QR_CODE))
        waitUntil("QR") { prefs.scanMode == Prefs.MODE_WEDGE }
        assertEquals("Настройки с QR сохранены", a.text(R.id.statusText))
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.wedgeLayout).visibility)
    }

    /**
     * Denying the camera request, sent with REQ_CAMERA 1, leaves the permission message in the
     * status. Pausing the controller stores the typed document number in prefs.
     */
    @Test
    fun modeDemandTitleAndClear() {
        val controller = launch()
        val a = controller.get()
        a.requireViewById<View>(R.id.btnModeCamera).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.camera_permission), a.text(R.id.statusText))
        a.requireViewById<View>(R.id.btnModeWedge).performClick()
        assertEquals(Prefs.MODE_WEDGE, prefs.scanMode)
        assertEquals("ЧЗ Скан", a.title.toString())
        a.requireViewById<TextView>(R.id.demandInput).text = "D-42"
        a.wedge("4600000000008")
        a.requireViewById<View>(R.id.btnClear).performClick()
        assertEquals("Кодов: 0", a.text(R.id.countText))
        controller.pause()
        assertEquals("D-42", prefs.demandNo)
    }

    /**
     * Presses Send and returns the latest dialog after checking its title is the chooser title.
     */
    private fun chooser(a: MainActivity): AlertDialog {
        a.requireViewById<View>(R.id.btnSend).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.send_chooser_title), d.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        return d
    }

    /**
     * The empty list is refused first. After the purchase and ms tier 1, a new screen reads the
     * new tariff and offers three options: index 1 is the URL save, index 0 the ms push.
     */
    @Test
    fun sendGoesByTariff() {
        val free = launch().get()
        free.requireViewById<View>(R.id.btnSend).performClick()
        assertEquals("Список пуст — нечего отправлять", free.text(R.id.statusText))
        free.wedge("4600000000008")
        free.requireViewById<View>(R.id.btnSend).performClick()
        assertEquals("Куда отправить?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        BillingManager(free, prefs).onPurchaseAccepted()
        prefs.serverUrl = stub.url
        prefs.login = StubApi.LOGIN
        prefs.password = StubApi.PASSWORD
        moySklad(1)
        val a = launch().get()
        a.requireViewById<TextView>(R.id.demandInput).text = "D-7"
        a.wedge("0104600000000008215abcdef")
        val d = chooser(a)
        assertEquals(3, d.listView.adapter.count)
        d.listView.performItemClick(null, 1, 1)
        waitUntil("save_scan") { a.text(R.id.statusText).startsWith("Сохранено: scans/D-7-") }
        assertEquals("0104600000000008215abcdef", File(stub.dir, "scans").listFiles()!!.single().readText())

        chooser(a).listView.performItemClick(null, 0, 0)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The ms push goes through the confirmation dialog because msAskBeforeSend is left at its
        // default. The stub stores each pushed code on its own line.
        waitUntil("ms_push") { a.text(R.id.statusText).startsWith("МойСклад D-7: добавлено 1") }
        assertEquals("0104600000000008215abcdef\n", File(stub.dir, "ms/codes/D-7.txt").readText())
    }

    /**
     * msRemoveEnabled with an ms tier shows the remove row. With the confirmation turned off, the
     * remove button pushes at once, and the stub's file for D-7 is emptied.
     */
    @Test
    fun removeFromMoySkladWithoutAsking() {
        moySklad(1)
        prefs.msRemoveEnabled = true
        prefs.msAskBeforeSend = false
        File(stub.dir, "ms/codes").mkdirs()
        File(stub.dir, "ms/codes/D-7.txt").writeText("0104600000000008215abcdef\n")
        prefs.demandNo = "D-7"
        val a = launch().get()
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.msOpsRow).visibility)
        a.wedge("0104600000000008215abcdef")
        a.requireViewById<View>(R.id.btnMsRemove).performClick()
        waitUntil("ms_push remove") { a.text(R.id.statusText).startsWith("МойСклад D-7: удалено 1") }
        assertEquals("", File(stub.dir, "ms/codes/D-7.txt").readText())
    }

    /**
     * Header positions count from one: D-7 is (1/2) and S-1 is (2/2). S-1's only item has remain
     * 0, so the unscanned filter shows the empty text. Dismiss leaves D-7 alone at (1/1), and prev
     * from the first document stays there.
     */
    @Test
    fun assignmentLoadsFiltersAndNavigates() {
        moySklad(2)
        queue(milkAndKefir, """{"doc_type":"supply","demand_no":"S-1","items":[{"name":"Сыр","remain":0,"total":1,"scanned":1}]}""")
        val a = launch().get()
        waitUntil("assignment") { a.text(R.id.assignmentHeader) == "Номер отгрузки: D-7 (1/2)" }
        assertEquals("D-7", a.text(R.id.demandInput))
        val items = a.requireViewById<ViewGroup>(R.id.assignmentItems)
        assertTrue(texts(items).toString(), texts(items).contains("ост. 2 из 2"))
        a.requireViewById<View>(R.id.btnJobNext).performClick()
        waitUntil("next") { a.text(R.id.assignmentHeader) == "Номер приёмки: S-1 (2/2)" }
        a.requireViewById<View>(R.id.btnAssignUnscanned).performClick()
        assertEquals(listOf(a.getString(R.string.ms_assignment_empty)), texts(items))
        a.requireViewById<View>(R.id.btnJobDismiss).performClick()
        waitUntil("dismiss") { a.text(R.id.assignmentHeader) == "Номер отгрузки: D-7 (1/1)" }
        a.requireViewById<View>(R.id.btnJobPrev).performClick()
        waitUntil("prev") { a.text(R.id.assignmentHeader) == "Номер отгрузки: D-7 (1/1)" }
    }

    /**
     * Four scans run in order: an unknown EAN is refused, Milk's EAN asks for a KIZ, Kefir's KIZ
     * is refused, and Milk's KIZ is accepted and decrements Milk. Only the accepted EAN and KIZ
     * reach the list.
     */
    @Test
    fun interactiveScanAgainstTheAssignment() {
        moySklad(2)
        prefs.scanInteractive = true
        queue(milkAndKefir)
        val a = launch().get()
        waitUntil("assignment") { a.text(R.id.assignmentHeader).contains("D-7") }
        // Resetting here counts only the tones from the scans below.
        ShadowToneGenerator.reset()
        a.wedge("4601234567893")
        assertEquals("ЕАН не найден в документе · 4601234567893", a.text(R.id.statusText))
        a.wedge("4600000000008")
        assertEquals("Позиция найдена: Молоко. Сканируйте КИЗ", a.text(R.id.statusText))
        a.wedge("0104607000000007215qwerty")
        assertTrue(a.text(R.id.statusText).startsWith("КИЗ не от этой позиции"))
        a.wedge("0104600000000008215abcdef")
        assertTrue(a.text(R.id.statusText).startsWith("КИЗ принят · Молоко · осталось 1"))
        // Tones are posted with delays, so the test waits until all six have played.
        waitUntil("beeps") { ShadowToneGenerator.getPlayedTones().size == 6 }
        assertEquals("4600000000008\n0104600000000008215abcdef", a.text(R.id.codesList))
        assertTrue(texts(a.requireViewById<View>(R.id.assignmentItems)).contains("ост. 1 из 2"))
    }

    /**
     * JSON through the wedge takes the config path: nothing is added to the list, and without Pro
     * serverUrl stays empty.
     */
    @Test
    fun configQrNeedsProForServerFields() {
        val a = launch().get()
        a.wedge("""{"url":"${stub.url}","login":"x"}""")
        assertEquals("", prefs.serverUrl)
        assertEquals("Кодов: 0", a.text(R.id.countText))
    }

    /**
     * A free launch shows the consent dialog. OK records both flags, and idling the main looper
     * runs the posted work before the checks. After the purchase, a new screen hides the banner.
     */
    @Test
    fun adsWithConsentForFreeTierOnly() {
        val a = launch().get()
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.adsConsentAsked)
        assertTrue(prefs.adsConsent)
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.adsPlaceholder).visibility)
        BillingManager(a, prefs).onPurchaseAccepted()
        val pro = launch().get()
        assertEquals(View.GONE, pro.requireViewById<View>(R.id.adsBanner).visibility)
    }

    /**
     * A ticket with an unread reply raises the banner, and clicking it passes the ticket id to
     * SupportActivity. SOS and Settings each start their own activity.
     */
    @Test
    fun supportBannerSosAndSettings() {
        SupportInbox.addSent(prefs, "c", "вопрос", "T9")
        SupportInbox.applyReplies(prefs, listOf(ApiClient.SupportReply("T9", "ответ")))
        val a = launch().get()
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.supportBanner).visibility)
        a.requireViewById<View>(R.id.supportBanner).performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, open.component!!.className)
        assertEquals("T9", open.getStringExtra(SupportActivity.EXTRA_OPEN_ID))
        a.requireViewById<View>(R.id.btnSos).performClick()
        assertEquals(SupportActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.requireViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun supportReplyRaisesTheBannerAndIsAcked() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        support.binding.contactInput.setText("c")
        support.binding.messageInput.setText("вопрос")
        support.binding.btnSendSupport.performClick()
        waitUntil("ticket") { SupportInbox.load(prefs).isNotEmpty() }
        File(stub.dir, "support/T1.reply.txt").writeText("ответ")
        val a = launch().get()
        waitUntil("banner") { a.requireViewById<View>(R.id.supportBanner).visibility == View.VISIBLE }
        waitUntil("ack") { File(stub.dir, "support/T1.acked").exists() }
    }

    /**
     * Camera mode is stored before launch, so launching requests the permission. After a denial,
     * pausing and resuming makes no new request: the same request object is the last one, and the
     * status keeps the message.
     */
    @Test
    fun refusedCameraIsNotAskedAgainOnResume() {
        prefs.scanMode = Prefs.MODE_CAMERA
        val controller = launch()
        val a = controller.get()
        val ask = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        assertSame(ask, shadowOf(a).lastRequestedPermission)
        assertEquals(a.getString(R.string.camera_permission), a.text(R.id.statusText))
    }

    /**
     * The stub's queue file is not JSON, so loading the assignment fails with an HTTP 500 header
     * and reports a job error. The same launch shows the update offer, flushes the pending client
     * log and sets the keep-screen flag.
     */
    @Test
    fun startAndResumeJobs() {
        moySklad(2)
        File(stub.dir, "ms").mkdirs()
        File(stub.dir, "ms/dev-1.json").writeText("not json")
        prefs.issuedLicenseId = "L-1"
        prefs.licenseCheckUrl = stub.url
        prefs.keepScreenOn = true
        prefs.pendingClientLog = "line before"
        prefs.updateUrl = stub.url
        File(stub.dir, "version.json").writeText("""{"versionCode":15,"versionName":"1.4.0","apkUrl":"${stub.url}/a.apk"}""")
        val a = launch().get()
        waitUntil("update offer") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Доступно обновление 1.4.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val log = File(stub.dir, "logs/client.log")
        waitUntil("client log") { log.exists() && log.readText().contains("line before") }
        waitUntil("job error") { File(stub.dir, "logs/ms_job_error.log").exists() }
        assertTrue(a.text(R.id.assignmentHeader).startsWith("Задание: HTTP 500"))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The licence server refuses: the check is stamped and the licence stays as it was.
        assertTrue(prefs.lastIssuedCheckAttemptAt > 0)
        assertEquals(2, prefs.msTierActive())
    }

    /**
     * With an empty queue the header shows no current job. An ms push with a blank document number
     * is refused by the stub. Neither case writes the job error log.
     */
    @Test
    fun refusedPushAndIdleAssignmentAreNotReported() {
        moySklad(2)
        queue()
        prefs.msAskBeforeSend = false
        val a = launch().get()
        waitUntil("no job") { a.text(R.id.assignmentHeader) == "Нет текущего задания" }
        a.wedge("0104600000000008215abcdef")
        a.requireViewById<TextView>(R.id.demandInput).text = ""
        chooser(a).listView.performItemClick(null, 0, 0)
        waitUntil("refusal") { a.text(R.id.statusText) == "Не указан номер документа" }
        assertFalse(File(stub.dir, "logs/ms_job_error.log").exists())
    }
}
