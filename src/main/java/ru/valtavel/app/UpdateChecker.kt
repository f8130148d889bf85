/*
 * Checks a server for a newer build of the running app and, if one exists, downloads its APK and
 * hands it to the system package installer. checkAsync reads version.json on a background thread,
 * compares version codes and shows dialogs on the UI thread. downloadAndInstall streams the APK
 * into the cache, rejects it on size, ZIP header or package and signer mismatch, then passes it to
 * installApk. The volatile fields hold a URL or a verified file whenever install permission is
 * missing, so a later resumePending call can continue once the user grants it in settings.
 */
package ru.valtavel.app

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Проверка обновления с сервера: version.json + APK.
 * Установка только через ACTION_VIEW + FileProvider.
 */
object UpdateChecker {

    /**
     * Parsed version.json; versionCode and apkUrl are required, and versionName falls back to the
     * code as text.
     */
    data class Info(val versionCode: Int, val versionName: String, val apkUrl: String)

    /**
     * URL waiting for install permission before download; cleared by resumePending or by the
     * Cancel button of the permission dialog.
     */
    @Volatile
    private var pendingApkUrl: String? = null
    /**
     * Last URL passed to downloadAndInstall, reused by installApk's error dialog for the browser
     * fallback.
     */
    @Volatile
    private var lastApkUrl: String? = null
    /**
     * Downloaded and verified APK awaiting installation; resumePending checks it before
     * pendingApkUrl so a finished download is not repeated.
     */
    @Volatile
    private var pendingApkFile: File? = null

    /**
     * With forcePrompt false, failure and "already current" stay silent and only an available
     * update shows a dialog; a base of " host/u/ " is trimmed to "host/u" so the request goes to
     * "host/u/version.json".
     */
    fun checkAsync(
        activity: Activity,
        updateBase: String,
        currentCode: Int,
        forcePrompt: Boolean = false
    ) {
        val base = updateBase.trim().trimEnd('/')
        if (base.isEmpty()) return
        // Network access runs off the main thread, where Android throws
        // NetworkOnMainThreadException; all dialogs are posted back with runOnUiThread.
        thread {
            val info = fetchInfo("$base/version.json")
            if (info == null) {
                if (forcePrompt) {
                    activity.runOnUiThread {
                        // The activity may have finished while the request ran, and building a
                        // dialog on it then can fail.
                        if (activity.isFinishing) return@runOnUiThread
                        AlertDialog.Builder(activity)
                            .setTitle("Обновления")
                            .setMessage("Не удалось проверить. Есть сеть и адрес $base/version.json?")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
                return@thread
            }
            // Equal codes count as current: installed 12 and server 12 offer nothing.
            if (info.versionCode <= currentCode) {
                if (forcePrompt) {
                    activity.runOnUiThread {
                        if (activity.isFinishing) return@runOnUiThread
                        AlertDialog.Builder(activity)
                            .setTitle("Обновления")
                            .setMessage("Установлена актуальная версия (${currentCode} / ${info.versionName}).")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
                return@thread
            }
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("Доступно обновление ${info.versionName}")
                    .setMessage("Сейчас $currentCode → ${info.versionCode}. Скачать и установить?")
                    .setPositiveButton("Обновить") { _, _ ->
                        downloadAndInstall(activity, info.apkUrl)
                    }
                    .setNeutralButton("В браузере") { _, _ ->
                        openInBrowser(activity, info.apkUrl)
                    }
                    .setNegativeButton("Позже", null)
                    .show()
            }
        }
    }

    /**
     * If permission is still not granted, nothing changes and both pending values stay for the
     * next call. A file must still exist and exceed 100000 bytes, the same floor the download
     * enforces.
     */
    fun resumePending(activity: Activity) {
        if (activity.isFinishing) return
        pendingApkFile?.let { f ->
            if (f.exists() && f.length() > 100_000 && canInstall(activity)) {
                pendingApkFile = null
                pendingApkUrl = null
                installApk(activity, f)
                return
            }
        }
        pendingApkUrl?.let { url ->
            if (canInstall(activity)) {
                pendingApkUrl = null
                downloadAndInstall(activity, url)
            }
        }
    }

    /**
     * Any failure, whether network error, non-2xx status, bad JSON or a missing versionCode or
     * apkUrl, yields null, which checkAsync reports as "could not check".
     */
    private fun fetchInfo(url: String): Info? = try {
        val c = openGet(url, 10000, 10000)
        val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        c.disconnect()
        val o = JSONObject(body)
        Info(
            o.getInt("versionCode"),
            o.optString("versionName", o.getInt("versionCode").toString()),
            o.getString("apkUrl")
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Builds a ProgressDialog directly, so it runs on the UI thread; callers are dialog buttons
     * and resumePending.
     */
    fun downloadAndInstall(activity: Activity, apkUrl: String) {
        lastApkUrl = apkUrl
        if (!canInstall(activity)) {
            pendingApkUrl = apkUrl
            askInstallPermission(activity)
            return
        }

        val pd = ProgressDialog(activity).apply {
            setTitle("Обновление")
            setMessage("Скачивание…")
            setCancelable(false)
            isIndeterminate = true
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                // Short connect timeout but three minutes between reads, since the APK body is
                // large.
                conn = openGet(apkUrl, 20000, 180000)
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // A fixed name, so each download overwrites the previous one.
                val out = File(dir, "ValtaVel-update.apk")
                conn.inputStream.use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
                if (out.length() < 100_000) {
                    throw Exception("Файл слишком маленький (${out.length()} байт)")
                }
                // APK — это ZIP-архив, начинается с "PK"
                FileInputStream(out).use { fis ->
                    val sig = ByteArray(2)
                    if (fis.read(sig) < 2 || sig[0] != 0x50.toByte() || sig[1] != 0x4b.toByte()) {
                        throw Exception("Скачался не APK. Откройте ссылку в браузере.")
                    }
                }
                // Deleting the file also makes resumePending's exists check fail, so a mismatched
                // APK is never offered again.
                if (!matchesInstalledApp(activity, out)) {
                    out.delete()
                    throw Exception("APK не относится к этому приложению или подписан другим ключом.")
                }
                // Recorded before launching the installer so resumePending can retry if the
                // installer does not finish the job.
                pendingApkFile = out
                activity.runOnUiThread {
                    pd.dismiss()
                    if (activity.isFinishing) return@runOnUiThread
                    installApk(activity, out)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    pd.dismiss()
                    if (activity.isFinishing) return@runOnUiThread
                    AlertDialog.Builder(activity)
                        .setTitle("Ошибка обновления")
                        .setMessage("${e.message ?: e.toString()}\n\nМожно скачать в браузере.")
                        .setPositiveButton("В браузере") { _, _ -> openInBrowser(activity, apkUrl) }
                        .setNegativeButton("OK", null)
                        .show()
                }
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * Follows redirects by hand because HttpURLConnection does not follow them across protocols,
     * such as http to https. Hops 0..4 allow five requests; a redirect on the fifth throws. A
     * relative Location resolves against the current URL. On success it returns an open 2xx
     * connection that the caller reads and disconnects.
     */
    private fun openGet(url: String, connectMs: Int, readMs: Int): HttpURLConnection {
        var current = url
        for (hop in 0..4) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            // Asks for an unencoded body so the bytes on disk are the APK itself and the size and
            // header checks apply to it.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("User-Agent", "ValtaVel/${BuildConfig.VERSION_NAME}")
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location")
                    ?: throw Exception("Редирект $code без Location")
                conn.disconnect()
                current = URL(URL(current), loc).toString()
                continue
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw Exception("Сервер ответил $code")
            }
            return conn
        }
        throw Exception("Слишком много редиректов")
    }

    private fun canInstall(a: Activity): Boolean =
        a.packageManager.canRequestPackageInstalls()

    /**
     * Below API 28 only the package name is compared. From 28 on, several signers must match the
     * installed app's signers exactly as a set; a single signer passes if any certificate in its
     * rotation history is one of the installed signers. Any missing info returns false.
     */
    private fun matchesInstalledApp(a: Activity, f: File): Boolean {
        val pm = a.packageManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(f.path, 0) ?: return false
            return archive.packageName == a.packageName
        }
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val archive = pm.getPackageArchiveInfo(f.path, flags) ?: return false
        if (archive.packageName != a.packageName) return false
        val theirInfo = archive.signingInfo ?: return false
        val own = pm.getPackageInfo(a.packageName, flags).signingInfo?.apkContentsSigners ?: return false
        return if (theirInfo.hasMultipleSigners()) {
            theirInfo.apkContentsSigners.toSet() == own.toSet()
        } else {
            val history = theirInfo.signingCertificateHistory ?: return false
            history.any { it in own }
        }
    }

    /**
     * Opens this app's "install unknown apps" settings page; Cancel clears only pendingApkUrl, so
     * a downloaded file stays pending.
     */
    private fun askInstallPermission(a: Activity) {
        AlertDialog.Builder(a)
            .setTitle("Разрешение на установку")
            .setMessage(
                "Разрешите установку из этого приложения (неизвестные источники), " +
                "затем вернитесь — загрузка продолжится."
            )
            .setPositiveButton("Настройки") { _, _ ->
                a.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))
                )
            }
            .setNegativeButton("Отмена") { _, _ -> pendingApkUrl = null }
            .show()
    }

    /**
     * Needs a FileProvider registered under "<package>.fileprovider" that exposes the updates
     * cache directory, otherwise getUriForFile throws and the error dialog appears.
     */
    fun installApk(a: Activity, f: File) {
        if (!canInstall(a)) {
            pendingApkFile = f
            askInstallPermission(a)
            return
        }
        try {
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", f)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val pm = a.packageManager
            // Grants read access to every activity that can handle the intent, in addition to the
            // flag carried by the intent.
            val resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (ri in resolved) {
                a.grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            a.startActivity(intent)
        } catch (e: Exception) {
            pendingApkFile = f
            AlertDialog.Builder(a)
                .setTitle("Не удалось открыть установщик")
                .setMessage(e.message ?: e.toString())
                .setPositiveButton("В браузере") { _, _ -> openInBrowser(a, lastApkUrl ?: apkUrlFromName()) }
                .setNegativeButton("OK", null)
                .show()
        }
    }

    /**
     * A URL with no app to handle it makes startActivity throw, and that exception is shown in a
     * dialog.
     */
    private fun openInBrowser(a: Activity, apkUrl: String) {
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
        } catch (e: Exception) {
            AlertDialog.Builder(a)
                .setTitle("Браузер")
                .setMessage(e.message ?: e.toString())
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Builds a download address from the running app's own version name, used only when lastApkUrl
     * is null.
     */
    private fun apkUrlFromName(): String =
        "https://updates.example/apk2/ValtaVel-${BuildConfig.VERSION_NAME}.apk"
}
