/*
 * Runs the scanning screen. Codes come from a keyboard-wedge text field or from camera preview
 * frames, which zxing decodes on one background thread, and every code goes through onScanned.
 * onScanned does one of two things: it applies a JSON config QR to Prefs, or it asks
 * InteractiveScan whether to add the code and whether to count it against the loaded assignment
 * items. Each network call (assignment load and navigation, ms push, save to the server URL,
 * support replies) runs on a plain thread and hands its result back through runOnUiThread, so
 * codes, items and views are changed on the main thread. refreshUi runs again after anything that
 * can change the tariff, the mode or the assignment, because it derives every panel's visibility
 * from Entitlements and Prefs.
 */
package ru.valtavel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import ru.valtavel.app.databinding.ActivityMainBinding

/** Экран сканирования: список кодов, задание МойСклад и отправка. */
class MainActivity : AppCompatActivity() {

    /**
     * The binding is inflated in onCreate, and every other method reads views through it, so no
     * method may run before onCreate.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * Scanned codes in scan order. They are joined with newlines for the list view and for every
     * send path, and only the Clear button empties them.
     */
    private val codes = mutableListOf<String>()
    /**
     * Null when nothing is loaded or when the last load or navigation failed. refreshUi reads its
     * docType and demandNo for the title and the demand hint.
     */
    private var assignment: ApiClient.Assignment? = null
    /**
     * Starts as the assignment's items. Interactive scans then replace it with decremented copies,
     * so it can run ahead of assignment.items until the next showAssignment.
     */
    private var items: List<ApiClient.AssignmentItem> = emptyList()
    /**
     * Item key kept between an EAN scan and the code that must follow it. It is set from
     * supplementKey, cleared on consumeSupplement, and cleared on every showAssignment because it
     * points into the old items.
     */
    private var pendingKey: String? = null
    /**
     * When true, renderAssignment lists only items whose remain is above 0.
     */
    private var unscannedOnly = false
    /**
     * Stops a second consent dialog from stacking up, because refreshUi runs on every resume and
     * after support replies arrive.
     */
    private var consentShowing = false
    /**
     * Set after a denied camera permission, so that startCamera on a later resume does not ask
     * again. Only the camera mode button clears it.
     */
    private var cameraRefused = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so frames are decoded one at a time and the shared reader is never used by
     * two decodes at once.
     */
    private val decoder = Executors.newSingleThreadExecutor()
    /**
     * Limited to EAN-13, DataMatrix and QR, with TRY_HARDER set. The same instance decodes every
     * frame, and decodeFrame resets it after each one.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to
                listOf(BarcodeFormat.EAN_13, BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        ))
    }
    /**
     * The last camera code and its uptime, used by onCameraCode to drop repeats of a code that
     * stays in view.
     */
    private var lastCameraCode: String? = null
    private var lastCameraAt = 0L
    /**
     * Null when the ToneGenerator could not be created; beep then plays nothing.
     */
    private var tone: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)
        // The ToneGenerator constructor can throw a RuntimeException. Catching it lets the screen
        // open without sound instead of crashing.
        tone = try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        } catch (_: RuntimeException) {
            null
        }

        // Restores the document number saved by onPause; a loaded assignment with a number
        // overwrites it in showAssignment.
        binding.demandInput.setText(prefs.demandNo)
        // Accepts either the IME Done action or a hardware Enter key. If neither, it returns false
        // so the view handles the action itself.
        binding.wedgeInput.setOnEditorActionListener { v, actionId, event ->
            val enter = actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (!enter) return@setOnEditorActionListener false
            // The IME action arrives with a null event. A hardware Enter sends a down and an up
            // event: only the down scans, but true is returned for both so the up is consumed. The
            // field is emptied before onScanned, so the next scan starts from an empty field.
            if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                val raw = v.text?.toString().orEmpty()
                v.text = ""
                onScanned(raw)
            }
            true
        }
        // Pressing the camera button explicitly clears the earlier refusal, so the permission
        // request is shown again.
        binding.btnModeCamera.setOnClickListener { cameraRefused = false; switchMode(Prefs.MODE_CAMERA) }
        binding.btnModeWedge.setOnClickListener { switchMode(Prefs.MODE_WEDGE) }
        binding.btnClear.setOnClickListener {
            codes.clear()
            renderCodes()
            status("Список очищен")
        }
        binding.btnSend.setOnClickListener { send() }
        binding.btnMsAdd.setOnClickListener { sendMs(remove = false) }
        binding.btnMsRemove.setOnClickListener { sendMs(remove = true) }
        binding.btnAssignAll.setOnClickListener { unscannedOnly = false; renderAssignment() }
        binding.btnAssignUnscanned.setOnClickListener { unscannedOnly = true; renderAssignment() }
        binding.btnJobPrev.setOnClickListener { navAssignment("prev") }
        binding.btnJobNext.setOnClickListener { navAssignment("next") }
        binding.btnJobDismiss.setOnClickListener { navAssignment("dismiss") }
        binding.btnSos.setOnClickListener { startActivity(Intent(this, SupportActivity::class.java)) }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.supportBanner.setOnClickListener {
            // If the reply was read in the meantime, unread returns null and the click does
            // nothing.
            val t = SupportInbox.unread(prefs) ?: return@setOnClickListener
            startActivity(Intent(this, SupportActivity::class.java)
                .putExtra(SupportActivity.EXTRA_OPEN_ID, t.id))
        }
        renderCodes()

        if (BuildConfig.ENABLE_UPDATE_CHECKER) {
            UpdateChecker.checkAsync(this, prefs.updateUrl, BuildConfig.VERSION_CODE)
        }
    }

    /**
     * refreshUi runs at once from the stored prefs, and again when LicenseGuard finishes, because
     * the licence check can change the tariff. The assignment is loaded only when two-way access
     * is allowed, and camera frames start only in camera mode.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
        LicenseGuard.refreshAsync(this, prefs) { refreshUi() }
        UpdateChecker.resumePending(this)
        KeepScreen.apply(this, prefs.keepScreenOn)
        // DeviceLog.flush runs on its own thread, off the main thread.
        thread { DeviceLog.flush(prefs) }
        fetchReplies()
        if (Entitlements(prefs).canMsTwoway) loadAssignment()
        if (prefs.scanMode == Prefs.MODE_CAMERA) startCamera()
    }

    /**
     * Saves the typed document number before leaving. It turns the keep-screen flag off whatever
     * the setting is; onResume applies the setting again.
     */
    override fun onPause() {
        prefs.demandNo = demandNo()
        stopCamera()
        KeepScreen.apply(this, false)
        super.onPause()
    }

    override fun onDestroy() {
        AdsController.release()
        // shutdownNow also drops frames still waiting to be decoded, so none posts onCameraCode
        // after this point.
        decoder.shutdownNow()
        tone?.release()
        super.onDestroy()
    }

    /** Панели, реклама, баннер поддержки и режим — по тарифу и настройкам. */
    private fun refreshUi() {
        // Every panel is shown or hidden on each call, so this method is safe to call repeatedly
        // after any change of tariff, mode or assignment.
        val ent = Entitlements(prefs)
        binding.assignmentPanel.visibility = if (ent.canMsTwoway) View.VISIBLE else View.GONE
        binding.msOpsRow.visibility =
            if (ent.canMsSend && prefs.msRemoveEnabled) View.VISIBLE else View.GONE
        // The consent dialog is asked only once, because either of its buttons sets
        // adsConsentAsked.
        if (ent.showAds && !prefs.adsConsentAsked) askAdsConsent()
        AdsController.bind(binding.adsBanner, ent.showAds)
        binding.supportBanner.visibility =
            if (SupportInbox.unread(prefs) != null) View.VISIBLE else View.GONE
        val camera = prefs.scanMode == Prefs.MODE_CAMERA
        binding.previewView.visibility = if (camera) View.VISIBLE else View.GONE
        binding.wedgeLayout.visibility = if (camera) View.GONE else View.VISIBLE
        binding.scanHint.text = if (camera) getString(R.string.mode_camera) else getString(R.string.wedge_status)
        binding.btnModeCamera.isEnabled = !camera
        binding.btnModeWedge.isEnabled = camera
        // In wedge mode the input gets focus, so the keystrokes of a hardware scanner land in it.
        if (!camera) binding.wedgeInput.requestFocus()
        val a = assignment
        title = prefs.screenTitle(a?.docType, a?.demandNo)
        binding.demandLayout.hint =
            getString(if (a?.docType == "supply") R.string.demand_hint_supply else R.string.demand_hint)
    }

    /** Ответы поддержки, как на экране поддержки: новые поднимают баннер и подтверждаются серверу. */
    private fun fetchReplies() {
        // The support check base falls back to msEndpoint when the issued-licence check base is
        // blank.
        thread {
            val check = prefs.issuedCheckBase().ifBlank { prefs.msEndpoint() }
            val replies = ApiClient.supportList(check, prefs.msDeviceId, prefs.issuedLicenseId)
            runOnUiThread {
                // When applyReplies returns false, nothing changes: no refresh and no
                // acknowledgement. Only replies with non-blank text are acknowledged.
                if (!SupportInbox.applyReplies(prefs, replies)) return@runOnUiThread
                refreshUi()
                val ids = replies.filter { it.reply.isNotBlank() }.map { it.id }
                thread { ApiClient.supportAck(check, prefs.msDeviceId, ids) }
            }
        }
    }

    private fun askAdsConsent() {
        if (consentShowing) return
        consentShowing = true
        // The dialog cannot be cancelled, so it closes only through the two buttons, and both
        // record that the question was asked.
        AlertDialog.Builder(this)
            .setTitle(R.string.ads_consent_title)
            .setMessage(R.string.ads_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ads_consent_ok) { _, _ -> answerAdsConsent(true) }
            .setNegativeButton(R.string.ads_consent_later) { _, _ -> answerAdsConsent(false) }
            .show()
    }

    private fun answerAdsConsent(consent: Boolean) {
        consentShowing = false
        prefs.adsConsentAsked = true
        prefs.adsConsent = consent
    }

    /**
     * The mode is stored before refreshUi, because refreshUi reads the mode from prefs.
     */
    private fun switchMode(mode: String) {
        prefs.scanMode = mode
        refreshUi()
        if (mode == Prefs.MODE_CAMERA) startCamera() else stopCamera()
    }

    // --- Камера: кадры из previewView, разбор zxing ---

    private val frameTick = object : Runnable {
        // Every FRAME_MS (300 ms), it takes the preview bitmap if there is one and queues its
        // decode. It reschedules itself whether or not a frame existed or decoded, until
        // stopCamera removes it.
        override fun run() {
            binding.previewView.bitmap?.let { frame ->
                decoder.execute {
                    val text = decodeFrame(frame)
                    if (text != null) runOnUiThread { onCameraCode(text) }
                }
            }
            handler.postDelayed(this, FRAME_MS)
        }
    }

    private fun startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission it requests it (unless it was refused earlier) and returns.
            // onRequestPermissionsResult calls startCamera again once the permission is granted.
            if (!cameraRefused) requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        // Removing the callback first keeps a second call, such as switchMode followed by
        // onResume, from running two frame loops.
        handler.removeCallbacks(frameTick)
        handler.post(frameTick)
    }

    private fun stopCamera() = handler.removeCallbacks(frameTick)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull counts an empty result array, as from a cancelled request, as a denial.
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraRefused = true
            status(getString(R.string.camera_permission), ok = false)
            Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies the ARGB pixels into a luminance source and binarises it with HybridBinarizer. A
     * ReaderException (no readable code in the frame) gives null. The reset in finally clears the
     * state that decodeWithState left, before the next frame.
     */
    private fun decodeFrame(frame: Bitmap): String? {
        val px = IntArray(frame.width * frame.height)
        frame.getPixels(px, 0, frame.width, 0, 0, frame.width, frame.height)
        val source = RGBLuminanceSource(frame.width, frame.height, px)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    /** Код, пока он в кадре, считывается один раз. */
    private fun onCameraCode(text: String) {
        // Uses uptime, which is monotonic. For example, the same code at 0 ms and at 1200 ms is
        // dropped the second time, and the stamp moves to 1200. A code held in view, seen every
        // 300 ms, stays dropped until it has been absent for 1.5 s. A different code in between
        // replaces lastCameraCode, so the first code counts again on return.
        val now = SystemClock.uptimeMillis()
        val repeat = text == lastCameraCode && now - lastCameraAt < 1_500
        lastCameraCode = text
        lastCameraAt = now
        if (!repeat) onScanned(text)
    }

    // --- Скан ---

    private fun onScanned(raw: String) {
        // KmCodes.forScan normalises the raw text. In the tests it drops the crypto tail, and a
        // blank result is ignored.
        val code = KmCodes.forScan(raw, prefs.scanWithCrypto)
        if (code.isEmpty()) return
        // Text starting with a brace is treated as a config QR. It is applied to Prefs and never
        // added to the list.
        if (code.startsWith("{")) {
            val r = prefs.applyConfigJson(code)
            DeviceLog.append(this, prefs, "config_qr", r.message)
            status(r.message, r.ok)
            Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
            refreshUi()
            return
        }
        // Without an interactive scan against loaded items, the decision just takes the code.
        val interactive = prefs.scanInteractive && items.isNotEmpty()
        // InteractiveScan gets the raw text, while the list gets the normalised code.
        val d = InteractiveScan.decide(raw, items, interactive && prefs.needEan, interactive && prefs.needKiz, pendingKey)
        status(d.message, d.ok)
        beep(d.beeps)
        if (d.addToList) addCode(code)
        // The matching item is replaced by a copy with remain one lower and scanned one higher.
        // For example, remain 2 and scanned 0 become 1 and 1, shown as "ост. 1 из 2".
        d.commitKey?.let { key ->
            items = items.map {
                if (ScanCodes.itemKey(it) == key) it.copy(remain = it.remain - 1, scanned = it.scanned + 1) else it
            }
            renderAssignment()
        }
        // The key is consumed before a new one is stored, so a decision that does both ends with
        // the new key pending.
        if (d.consumeSupplement) pendingKey = null
        d.supplementKey?.let { pendingKey = it }
    }

    private fun addCode(code: String) {
        codes.add(code)
        renderCodes()
    }

    private fun renderCodes() {
        binding.codesList.text = codes.joinToString("\n")
        binding.countText.text = "Кодов: ${codes.size}"
        // Posted, so the scroll happens after layout has measured the new line.
        binding.listScroll.post { binding.listScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun demandNo() = binding.demandInput.text?.toString()?.trim().orEmpty()

    private fun status(message: String, ok: Boolean = true) {
        binding.statusText.text = message
        binding.statusText.setTextColor(ContextCompat.getColor(this, if (ok) R.color.ok else R.color.err))
    }

    private fun beep(times: Int) {
        val tg = tone ?: return
        // Each tone lasts 120 ms, and the tones start 200 ms apart: three beeps start at 0, 200
        // and 400 ms. A count of 0 or less plays nothing.
        repeat(times) { i ->
            handler.postDelayed({ tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }, i * 200L)
        }
    }

    // --- Отправка ---

    private fun send() {
        // Share is always offered. The ms option needs canMsSend and the URL option needs
        // canUseUrl, in that order, so with all three the ms option is index 0 and the URL option
        // is index 1. With only one option it runs at once, with no dialog.
        if (codes.isEmpty()) {
            status("Список пуст — нечего отправлять", ok = false)
            Toast.makeText(this, "Список пуст", Toast.LENGTH_SHORT).show()
            return
        }
        val ent = Entitlements(prefs)
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (ent.canMsSend) options += getString(R.string.send_ms) to { sendMs(remove = false) }
        if (ent.canUseUrl) options += getString(R.string.send_url) to { sendUrl() }
        options += getString(R.string.send_share) to {
            ShareSender.chooseAndSend(this, demandNo(), codes.joinToString("\n"))
        }
        if (options.size == 1) return options[0].second()
        AlertDialog.Builder(this)
            .setTitle(R.string.send_chooser_title)
            .setItems(options.map { it.first }.toTypedArray()) { _, i -> options[i].second() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun sendMs(remove: Boolean) {
        if (codes.isEmpty()) {
            status("Список пуст — нечего отправлять", ok = false)
            return
        }
        // With msAskBeforeSend off, the push goes out with no confirmation. In the dialog, a blank
        // document number is shown as a dash.
        if (!prefs.msAskBeforeSend) return pushMs(remove)
        val what = if (remove) "Удалить из МойСклад" else "Добавить в МойСклад"
        AlertDialog.Builder(this)
            .setTitle(R.string.send_ms)
            .setMessage("$what кодов: ${codes.size}, документ ${demandNo().ifBlank { "—" }}?")
            .setPositiveButton(if (remove) R.string.ms_remove else R.string.ms_add) { _, _ -> pushMs(remove) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun pushMs(remove: Boolean) {
        // The codes and the document number are read on the main thread before the worker thread
        // starts, so later edits do not change the request.
        val data = codes.joinToString("\n")
        val demand = demandNo()
        thread {
            val r = ApiClient.msPush(prefs.msEndpoint(), prefs.msDeviceId, demand, data, remove, prefs.issuedLicenseId)
            runOnUiThread { sent("ms_push", r) }
        }
    }

    private fun sendUrl() {
        val data = codes.joinToString("\n")
        val demand = demandNo()
        thread {
            val r = ApiClient.saveScan(prefs.serverUrl, prefs.login, prefs.password, demand, data)
            runOnUiThread { sent("save_scan", r) }
        }
    }

    /**
     * Writes the same outcome message to the device log, the status line and a long toast; ok
     * picks the status colour.
     */
    private fun sent(action: String, r: ApiClient.Result) {
        DeviceLog.append(this, prefs, action, r.message)
        status(r.message, r.ok)
        Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
    }

    // --- Задание МойСклад ---

    private fun loadAssignment() {
        // The assignment is fetched on a worker thread and shown on the main thread; navAssignment
        // does the same with a prev, next or dismiss operation.
        thread {
            val a = ApiClient.msAssignment(prefs.msEndpoint(), prefs.msDeviceId, prefs.issuedLicenseId)
            runOnUiThread { showAssignment(a) }
        }
    }

    private fun navAssignment(op: String) {
        thread {
            val a = ApiClient.msAssignmentNav(prefs.msEndpoint(), prefs.msDeviceId, op, prefs.issuedLicenseId)
            runOnUiThread { showAssignment(a) }
        }
    }

    /**
     * On failure, it clears the assignment and items and shows the message, or the default text
     * when the message is blank. It always logs, but reports a job error only when
     * DeviceLog.isIdleNoJob does not class the message as no current job. On success, the header
     * counts from one: queueIndex 0 of 2 gives (1/2).
     */
    private fun showAssignment(a: ApiClient.Assignment) {
        pendingKey = null
        if (!a.ok) {
            assignment = null
            items = emptyList()
            binding.assignmentHeader.text = a.message.ifBlank { getString(R.string.ms_assignment_none) }
            DeviceLog.append(this, prefs, "ms_assignment", a.message)
            if (!DeviceLog.isIdleNoJob(a.message)) thread { DeviceLog.reportJobError(prefs, a.message) }
        } else {
            assignment = a
            items = a.items
            val doc = getString(if (a.docType == "supply") R.string.demand_hint_supply else R.string.demand_hint)
            binding.assignmentHeader.text = "$doc: ${a.demandNo} (${a.queueIndex + 1}/${a.queueLen})"
            // Only a non-blank document number overwrites the demand field, so a typed number
            // survives an assignment without one.
            if (a.demandNo.isNotBlank()) binding.demandInput.setText(a.demandNo)
        }
        renderAssignment()
        refreshUi()
    }

    private fun renderAssignment() {
        val box = binding.assignmentItems
        box.removeAllViews()
        // When nothing is left to show, the empty-list text appears only if an assignment is
        // loaded; otherwise the box stays empty under the failure header.
        val shown = if (unscannedOnly) items.filter { it.remain > 0 } else items
        if (shown.isEmpty()) {
            if (assignment != null) box.addView(TextView(this).apply { setText(R.string.ms_assignment_empty) })
            return
        }
        AssignmentListRenderer.bind(box, shown, prefs.assignmentListStyle)
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches for the camera permission.
         */
        private const val REQ_CAMERA = 1
        /**
         * The delay between frame grabs in milliseconds.
         */
        private const val FRAME_MS = 300L
    }
}
