/*
 * Throttles background license checks. refreshAsync runs two independent checks. The
 * issued-license check queries the server on a worker thread, then applies the result and calls
 * onChanged on the main thread. The store check makes no request and only stamps a timestamp.
 * Volatile flags keep at most one check of each kind running.
 */
package ru.valtavel.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

object LicenseGuard {

    @Volatile private var issuedRunning = false
    @Volatile private var storeRunning = false

    fun refreshAsync(
        activity: Activity,
        prefs: Prefs,
        force: Boolean = false,
        onChanged: () -> Unit,
    ) {
        refreshIssued(activity, prefs, onChanged, force)
        refreshStore(prefs)
    }

    private fun refreshIssued(
        activity: Activity,
        prefs: Prefs,
        onChanged: () -> Unit,
        force: Boolean = false,
    ) {
        // Only users holding pro or an ms tier are checked, and a revoked license is never
        // re-checked.
        if (!prefs.proLicense && prefs.msTier <= 0) return
        if (prefs.issuedRevoked) return
        val base = prefs.issuedCheckBase()
        if (base.isBlank() || prefs.issuedLicenseId.isBlank()) return

        val now = System.currentTimeMillis()
        val last = prefs.lastIssuedCheckOkAt
        // Успешная проверка действует сутки, повтор после неудачи — не чаще раза в час
        if (!force && last > 0L && now - last < 86_400_000L) return
        // Example: with a last success 25 hours ago and a last attempt 2 hours ago, the check
        // runs. force skips both windows but not the running flag.
        if (!force && now - prefs.lastIssuedCheckAttemptAt < 3_600_000L) return
        if (issuedRunning) return
        issuedRunning = true
        // The attempt is stamped before the request, so a failed attempt also waits an hour.
        prefs.lastIssuedCheckAttemptAt = now

        val android = DeviceInfo.androidId(activity)
        val installId = prefs.installId()
        val licenseId = prefs.issuedLicenseId
        thread {
            val res = ApiClient.licenseStatus(base, licenseId, android, installId)
            // Flags, prefs and onChanged are touched on the main thread only.
            Handler(Looper.getMainLooper()).post {
                issuedRunning = false
                applyIssuedResult(prefs, res, android)
                onChanged()
            }
        }
    }

    private fun applyIssuedResult(
        prefs: Prefs,
        res: ApiClient.LicenseStatus,
        androidId: String,
    ) {
        // A network error changes nothing, and the retry waits on the attempt stamp.
        if (res.networkError) return
        // revoked wins over deviceMismatch, and both win over ok.
        when {
            res.revoked -> prefs.dropIssuedLicense()
            res.deviceMismatch -> prefs.issuedDeviceMismatch = true
            res.ok -> {
                prefs.lastIssuedCheckOkAt = System.currentTimeMillis()
                prefs.issuedRevoked = false
                prefs.issuedDeviceMismatch = false
                if (androidId.isNotBlank()) prefs.boundAndroidId = androidId
                // Expiry and tier update only the kinds the user already holds. A negative msTier
                // or a pro value other than false leaves them unchanged.
                if (res.expMs > 0L) {
                    if (prefs.proLicense) prefs.licenseExp = res.expMs
                    if (prefs.msTier > 0) prefs.msExp = res.expMs
                }
                if (res.msTier >= 0 && prefs.msTier > 0) prefs.msTier = res.msTier
                if (res.pro == false && prefs.proLicense) prefs.proLicense = false
                prefs.maybeApplyCompany(res.company)
            }
        }
    }

    private fun refreshStore(prefs: Prefs) {
        if (!prefs.proIap) return
        val now = System.currentTimeMillis()
        // Отметка проверки покупки действует 30 дней
        if (prefs.lastStoreCheckOkAt > 0L &&
            now - prefs.lastStoreCheckOkAt < 2_592_000_000L
        ) {
            return
        }
        if (storeRunning) return
        storeRunning = true
        // Without any request, this stamp makes every refresh in the next 30 days return early.
        prefs.lastStoreCheckOkAt = now
        storeRunning = false
    }
}
