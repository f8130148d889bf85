/*
 * Turns license state held in Prefs into feature flags and user-facing summaries. Every property
 * is a getter that rereads Prefs, so values follow Prefs changes without any refresh. isPro
 * combines store and issued Pro. msTier gates sending at tier 1 and above and two-way at tier 2.
 * showAds is true only when neither Pro nor a tier is active.
 */
package ru.valtavel.app

class Entitlements(private val prefs: Prefs) {

    val isPro: Boolean
        get() = prefs.storeProActive() || prefs.issuedProActive()

    /** Активный тариф МойСклад */
    val msTier: Int
        get() = prefs.msTierActive()

    val canUseUrl: Boolean
        get() = isPro

    val canMsSend: Boolean
        get() = msTier >= 1

    val canMsTwoway: Boolean
        get() = msTier >= 2

    /** Показывать ли рекламу */
    val showAds: Boolean
        get() = !isPro && msTier == 0

    fun statusLabel(): String {
        val parts = mutableListOf<String>()
        // when takes only the first true branch, so store Pro wins the label even if an issued
        // license is also active.
        when {
            prefs.storeProActive() -> parts.add("Pro (стор)")
            prefs.issuedProActive() -> parts.add("Pro (ваша лицензия)")
        }
        // Tiers other than 1 and 2 add nothing, so with no Pro the free label is returned.
        when (msTier) {
            2 -> parts.add("МойСклад 2")
            1 -> parts.add("МойСклад 1")
        }
        if (parts.isEmpty()) {
            return "Бесплатный (реклама, почта / мессенджеры)"
        }
        return parts.joinToString(" · ")
    }

    /** Подсказка о проверках лицензии */
    fun checkHint(): String {
        val lines = mutableListOf<String>()
        if (prefs.proIap) {
            lines.add("стор: проверка раз в 30 дней")
        }
        // This reads the stored proLicense and msTier fields rather than the active checks used
        // above.
        if (prefs.proLicense || prefs.msTier > 0) {
            lines.add("ваша лицензия: проверка каждый день (и бессрочная тоже), без связи 7 суток — пауза")
        }
        val offline = LicensePolicy.issuedOfflineMessage(prefs)
        if (offline != null) lines.add(offline)
        // Either a recorded device mismatch or a failed bound-device check adds the transfer hint.
        if (prefs.issuedDeviceMismatch || !prefs.deviceMatchesBound()) {
            lines.add(LicensePolicy.deviceTransferHint())
        }
        return lines.joinToString("\n")
    }
}
