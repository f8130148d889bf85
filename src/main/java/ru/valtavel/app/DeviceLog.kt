/*
 * Keeps a device activity log in two places: a line appended to a file in filesDir, and a capped
 * copy in Prefs.pendingClientLog. append writes both copies. flush later uploads the pending text
 * and clears it only on success. reportJobError sends a single job error straight away and keeps
 * no local copy.
 */
package ru.valtavel.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceLog {
    private const val MAX_PENDING = 24_000
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    fun append(context: Context, prefs: Prefs, action: String, message: String) {
        // Runs of line breaks become one space and the message is cut to 400 chars, so "a\r\nb" is
        // logged as "a b" on one line.
        val line = "${fmt.format(Date())} $action ${message.replace(Regex("[\\r\\n]+"), " ").take(400)}"
        try {
            // File write errors are swallowed, and the Prefs copy below is still updated.
            File(context.filesDir, "valtavel-device.log").appendText("$line\n")
        } catch (_: Exception) {
        }
        val pending = prefs.pendingClientLog
        val merged = if (pending.isBlank()) line else "$pending\n$line"
        // Over 24,000 chars only the newest tail is kept, so the oldest text drops first and the
        // first kept line may be partial.
        prefs.pendingClientLog = if (merged.length > MAX_PENDING) merged.takeLast(MAX_PENDING) else merged
    }

    /** Сообщение вида «нет заданий» */
    fun isIdleNoJob(message: String): Boolean {
        val m = message.lowercase(Locale.ROOT)
        // Both substrings must appear, in any case, and "задани" covers forms like задание and
        // заданий.
        return m.contains("нет") && m.contains("задани")
    }

    /** Отправить накопленный лог на сервер; при успехе очистить */
    fun flush(prefs: Prefs) {
        val pending = prefs.pendingClientLog
        if (pending.isBlank()) return
        // The msEndpoint is used when set, else the issued check base; with neither, nothing is
        // sent and the log stays pending.
        val url = prefs.msEndpoint().ifBlank { prefs.issuedCheckBase() }
        if (url.isBlank()) return
        val result = ApiClient.clientLog(
            url,
            prefs.msDeviceId,
            prefs.issuedLicenseId,
            pending,
        )
        // A failed send keeps the text so the next flush retries it.
        if (result.ok) prefs.pendingClientLog = ""
    }

    /** Сообщить об ошибке задания на сервер */
    fun reportJobError(prefs: Prefs, message: String) {
        val url = prefs.msEndpoint().ifBlank { prefs.issuedCheckBase() }
        if (url.isBlank() || prefs.msDeviceId.isBlank()) return
        // The message is capped at 300 chars.
        ApiClient.msJobError(url, prefs.msDeviceId, message.take(300))
    }
}
