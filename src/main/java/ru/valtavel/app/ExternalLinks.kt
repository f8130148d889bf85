/*
 * Opens a URL with an ACTION_VIEW intent. If no installed app can handle it, it shows a long toast
 * that names the URL, so the exception never leaves open.
 */
package ru.valtavel.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Открытие страниц сайта в браузере. */
object ExternalLinks {

    fun open(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "Нет браузера для открытия $url", Toast.LENGTH_LONG).show()
        }
    }
}
