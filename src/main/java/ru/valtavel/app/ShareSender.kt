/*
 * Builds a list of send channels for scanned codes and sends through the one the user picks, using
 * Android share intents. chooseAndSend collects Option entries in a fixed order and adds Telegram
 * and MAX only when their packages are found. Tapping a dialog item runs the lambda at the same
 * index. All channels share subject and body, so a non-blank demand number appears in both the
 * title and the text. A failure to start an activity or write the file ends in a Toast, and
 * Bluetooth first writes the body to a cache file exposed through FileProvider.
 */
package ru.valtavel.app

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * Lets the user pick a channel (mail, Telegram, MAX, Bluetooth or the system
 * share sheet) and sends the scanned codes through it.
 *
 * Messenger apps are probed by package name; the checks are wrapped in try/catch.
 */
object ShareSender {

    private const val PKG_TELEGRAM = "org.telegram.messenger"
    private const val PKG_TELEGRAM_WEB = "org.telegram.messenger.web"
    private const val PKG_MAX = "ru.oneme.app"

    fun chooseAndSend(activity: Activity, demandNo: String, codesText: String) {
        // Each label is paired with its action so that the dialog's item index picks the matching
        // lambda from options.
        data class Option(val label: String, val run: () -> Unit)

        val options = mutableListOf<Option>()

        // 1. Mail
        options += Option("Почта") { sendEmail(activity, demandNo, codesText) }

        // 2. Telegram
        if (isInstalled(activity, PKG_TELEGRAM) || isInstalled(activity, PKG_TELEGRAM_WEB)) {
            // The package is looked up again at tap time, and the standard build wins over the web
            // build when both are present. If neither is found now, null reaches sendToPackage,
            // which shows a toast.
            options += Option("Telegram") {
                sendToPackage(activity, telegramPackage(activity), demandNo, codesText)
            }
        }
        // 3. MAX
        if (isInstalled(activity, PKG_MAX)) {
            options += Option("MAX") { sendToPackage(activity, PKG_MAX, demandNo, codesText) }
        }
        // 4. Bluetooth file
        options += Option("Bluetooth") { sendBluetooth(activity, demandNo, codesText) }
        // 5. Other (system share sheet)
        options += Option("Другое…") { sendGeneric(activity, demandNo, codesText) }

        // Items appear in the order they were added: mail, then any messengers, then Bluetooth,
        // then the generic sheet. Cancel only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle("Куда отправить?")
            .setItems(options.map { it.label }.toTypedArray()) { _, idx ->
                options[idx].run()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * The check is isBlank, so a number of only spaces counts as empty. For example, "" gives "ЧЗ
     * Скан — коды" and "A-17" gives "ЧЗ Скан — A-17".
     */
    private fun subject(demandNo: String): String =
        if (demandNo.isBlank()) "ЧЗ Скан — коды" else "ЧЗ Скан — $demandNo"

    private fun body(demandNo: String, codesText: String): String {
        // With "A-17", the text starts "Отгрузка: A-17" and a blank line before the codes. A blank
        // number leaves the codes alone.
        val head = if (demandNo.isBlank()) "" else "Отгрузка: $demandNo\n\n"
        return head + codesText
    }

    private fun sendEmail(activity: Activity, demandNo: String, codesText: String) {
        val i = Intent(Intent.ACTION_SEND).apply {
            // The message/rfc822 type asks for apps that handle mail messages rather than any text
            // receiver.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_SUBJECT, subject(demandNo))
            putExtra(Intent.EXTRA_TEXT, body(demandNo, codesText))
        }
        startChooser(activity, i, "Почта")
    }

    private fun sendToPackage(
        activity: Activity, pkg: String?, demandNo: String, codesText: String,
    ) {
        if (pkg.isNullOrBlank()) {
            Toast.makeText(activity, "Приложение не найдено", Toast.LENGTH_SHORT).show()
            return
        }
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Targeting one package skips the chooser. If that app cannot take the intent,
            // startActivity throws and the catch below shows a toast.
            setPackage(pkg)
            putExtra(Intent.EXTRA_SUBJECT, subject(demandNo))
            putExtra(Intent.EXTRA_TEXT, body(demandNo, codesText))
        }
        try {
            activity.startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(activity, "Не удалось открыть $pkg", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendBluetooth(activity: Activity, demandNo: String, codesText: String) {
        // getDefaultAdapter returns null on devices without Bluetooth. A thrown exception is
        // treated the same way.
        val btAdapter = try {
            @Suppress("DEPRECATION")
            BluetoothAdapter.getDefaultAdapter()
        } catch (e: Exception) { null }
        if (btAdapter == null) {
            Toast.makeText(activity, "Bluetooth недоступен на устройстве", Toast.LENGTH_LONG).show()
            return
        }
        // The early returns keep an adapter that is missing or switched off from getting as far as
        // writing the file.
        if (!btAdapter.isEnabled) {
            Toast.makeText(activity, "Включите Bluetooth и повторите", Toast.LENGTH_LONG).show()
            return
        }

        // Write codes to a temp file, send via Bluetooth-specific share intent.
        val file = writeTempFile(activity, demandNo, codesText) ?: return
        // The content URI uses the authority "<packageName>.fileprovider" and lets the receiver
        // read the file without direct file-system access.
        val uri: Uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )

        val btIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject(demandNo))
            putExtra(Intent.EXTRA_TEXT, body(demandNo, codesText))
            // Without this grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Direct handoff to Bluetooth when available.
            setPackage("com.android.bluetooth")
        }
        try {
            activity.startActivity(btIntent)
        } catch (e: Exception) {
            // Fallback: chooser without setPackage.
            val plain = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, body(demandNo, codesText))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The fallback intent carries no package, so any app that accepts the file can be
            // chosen.
            startChooser(activity, plain, "Bluetooth")
        }
    }

    private fun sendGeneric(activity: Activity, demandNo: String, codesText: String) {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject(demandNo))
            putExtra(Intent.EXTRA_TEXT, body(demandNo, codesText))
        }
        startChooser(activity, i, "Отправить")
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private fun writeTempFile(activity: Activity, demandNo: String, codesText: String): File? =
        try {
            // Files live under cacheDir/share, and mkdirs does nothing when the folder already
            // exists.
            val dir = File(activity.cacheDir, "share"); dir.mkdirs()
            // The same demand number reuses the same file name, so a later send overwrites the
            // earlier file. A "/" in the number would name a subfolder, so it becomes "_".
            val name = if (demandNo.isBlank()) "scan_codes.txt"
            else "scan_${demandNo.replace('/', '_')}.txt"
            File(dir, name).apply {
                writeText(body(demandNo, codesText), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            // The exception message is shown when there is one. Returning null makes sendBluetooth
            // stop quietly.
            Toast.makeText(activity, e.message ?: "Ошибка файла", Toast.LENGTH_SHORT).show()
            null
        }

    private fun startChooser(activity: Activity, intent: Intent, title: String) {
        try {
            // Wrapping the intent in a chooser makes the user pick an app each time, even if a
            // default is set.
            activity.startActivity(Intent.createChooser(intent, title))
        } catch (e: Exception) {
            Toast.makeText(activity, e.message ?: "Нет приложений для отправки",
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and that becomes false. API 33 and later
     * takes a PackageInfoFlags argument instead of an int.
     */
    private fun isInstalled(activity: Activity, pkg: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(pkg, 0)
        }
        true
    } catch (e: Exception) { false }

    private fun telegramPackage(activity: Activity): String? = when {
        isInstalled(activity, PKG_TELEGRAM) -> PKG_TELEGRAM
        isInstalled(activity, PKG_TELEGRAM_WEB) -> PKG_TELEGRAM_WEB
        else -> null
    }
}
