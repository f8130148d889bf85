/*
 * Guesses whether the device is a rugged barcode terminal (ТСД) and derives the default scan mode
 * and a display label from that guess. isLikelyTsd does the check: name markers first, then model
 * patterns, then hardware features. defaultScanMode and deviceLabel each call it afresh, rereading
 * Build and PackageManager each time, so nothing is cached. androidId returns an empty string when
 * the platform gives null.
 */
package ru.valtavel.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.util.Locale

object DeviceInfo {

    /**
     * These are lower-case substrings matched with plain contains, so a short marker also hits
     * inside a longer word.
     */
    private val TSD_MARKERS = listOf(
        "zebra", "honeywell", "urovo", "newland", "cipherlab", "datalogic",
        "pointmobile", "seuic", "chainway", "atid", "bluebird",
        "unitech", "m3mobile", "mindeo", "atol", "атол", "dreamtek",
        "idemia", "opticon", "denso", "motorola", "symbol",
        "intermec", "casio", "bita", "mertech", "атол",
        "mobilebase", "alps", "chainway", "iidata",
        "sunmi",
    )

    fun isLikelyTsd(context: Context): Boolean {
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        val model = (Build.MODEL ?: "").lowercase(Locale.ROOT)
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val product = (Build.PRODUCT ?: "").lowercase(Locale.ROOT)
        // Joining with spaces lets one pass over the markers test all four fields; for example,
        // manufacturer "Zebra" becomes "zebra ..." and matches.
        val hay = "$manufacturer $model $brand $product"
        if (TSD_MARKERS.any { hay.contains(it) }) return true
        // Модели вида TCxx, EDAx, DTxx
        if (Regex("""\btc\d{2}""", RegexOption.IGNORE_CASE).containsMatchIn(model)) return true
        if (Regex("""\beda\d""", RegexOption.IGNORE_CASE).containsMatchIn(model)) return true
        if (Regex("""\bdt\d{2}""", RegexOption.IGNORE_CASE).containsMatchIn(model)) return true

        val pm = context.packageManager
        val hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        val hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // A device with telephony never reaches true in these hardware checks; without telephony,
        // a keyboard or a missing touchscreen marks it as a terminal.
        if (!hasTelephony && pm.hasSystemFeature("android.hardware.keyboard")) return true
        if (!hasTelephony && !hasTouch) return true
        return false
    }

    fun defaultScanMode(context: Context): String =
        if (isLikelyTsd(context)) "wedge" else "camera"

    fun deviceLabel(context: Context): String {
        val kind = if (isLikelyTsd(context)) "ТСД" else "телефон"
        return "$kind · ${Build.MANUFACTURER} ${Build.MODEL}"
    }

    fun androidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
