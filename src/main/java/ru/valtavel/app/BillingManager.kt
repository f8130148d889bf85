/*
 * Shows the Pro purchase and restore dialogs and records an accepted store purchase in Prefs.
 * purchasePro and restore first check Prefs flags and stop at an info dialog when Pro is already
 * on. Otherwise they explain that Pro currently comes from a QR license, and purchasePro offers to
 * open the RuStore listing. onPurchaseAccepted writes the store flag and a check timestamp into
 * Prefs. Every dialog is built on the passed Activity, so calls must come from its UI thread while
 * it is alive.
 */
package ru.valtavel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

class BillingManager(
    private val activity: Activity,
    private val prefs: Prefs,
) {

    fun purchasePro(onChanged: () -> Unit) {
        // Either a store purchase or an active issued license counts as Pro here, so a QR-licensed
        // user also gets the "already active" dialog instead of the offer.
        if (prefs.proIap || prefs.issuedProActive()) {
            AlertDialog.Builder(activity)
                .setTitle("Pro")
                .setMessage("Pro уже активен.")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Pro — свой URL")
            .setMessage(
                "Покупка в RuStore (товар pro_url) включится после привязки кабинета.\n\n" +
                    "Сейчас Pro открывается QR-лицензией с сайта (подписанный код).",
            )
            .setPositiveButton("RuStore") { _, _ -> openRuStoreListing() }
            .setNegativeButton("OK", null)
            .show()
    }

    fun restore(onChanged: () -> Unit) {
        // Only the store flag is checked here, so an issued license alone falls through to the
        // rescan hint below.
        if (prefs.proIap) {
            AlertDialog.Builder(activity)
                .setTitle("Покупки")
                .setMessage("Pro уже активирован покупкой на этом устройстве.")
                .setPositiveButton("OK", null)
                .show()
            // This runs right after show() returns, not when the dialog is dismissed, because show
            // does not block.
            onChanged()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Восстановить покупки")
            .setMessage(
                "Восстановление зарабатывает вместе с RuStore Billing. " +
                    "Если Pro открывали QR — сканируйте код ещё раз.",
            )
            .setPositiveButton("OK", null)
            .show()
    }

    fun onPurchaseAccepted() {
        prefs.proIap = true
        // Stores the wall-clock millis of this acceptance as the last successful store check.
        prefs.lastStoreCheckOkAt = System.currentTimeMillis()
    }

    private fun promptStore(appId: String, onChanged: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Купить Pro")
            .setMessage(
                "Товар pro_url.\n" +
                    "ID приложения RuStore: $appId\n\n" +
                    "После оплаты Pro откроет поле URL и уберёт рекламу.",
            )
            .setPositiveButton("Открыть RuStore") { _, _ ->
                openRuStoreListing()
                // This runs after the launch attempt whether or not the store opened, because
                // openRuStoreListing swallows launch failures.
                onChanged()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun openRuStoreListing() {
        val pkg = activity.packageName
        // The RuStore app scheme is tried first, keyed by this app's own package name.
        val uri = Uri.parse("rustore://apps.rustore.ru/app/$pkg")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.rustore.ru/catalog/app/$pkg"),
                    ),
                )
            } catch (_: Exception) {
            }
        }
    }
}
