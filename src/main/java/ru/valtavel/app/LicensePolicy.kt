package ru.valtavel.app

/** Подсказки о состоянии выданной лицензии для экрана настроек. */
object LicensePolicy {

    private const val OFFLINE_WINDOW_MS = 7L * 24 * 3600_000L

    /** Строка, если выданная лицензия не подтверждена сервером дольше 7 суток; иначе null. */
    fun issuedOfflineMessage(prefs: Prefs): String? {
        if (!prefs.proLicense && prefs.msTier <= 0) return null
        if (prefs.issuedCheckBase().isBlank() || prefs.issuedLicenseId.isBlank()) return null
        val last = prefs.lastIssuedCheckOkAt.takeIf { it > 0L } ?: prefs.issuedActivatedAt
        if (last <= 0L || System.currentTimeMillis() - last <= OFFLINE_WINDOW_MS) return null
        return "лицензия не подтверждена более 7 суток — пауза до связи с сервером"
    }

    fun deviceTransferHint(): String =
        "лицензия активна на другом устройстве: отвяжите его в личном кабинете и отсканируйте QR лицензии здесь"
}
