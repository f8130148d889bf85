/*
 * Stores the scanner app's settings and entitlement state in one private SharedPreferences file.
 * Each value is exposed as a property whose getter supplies a default and whose setter normalizes
 * the value and writes it with apply(). The entitlement checks issuedProActive and msTierActive
 * combine the revocation, device-mismatch, expiry, device-binding and weekly server-check fields,
 * so anything that writes those fields changes what the checks return. applyConfigJson is the main
 * writer: it parses a scanned QR payload and applies plain settings directly. For a signed payload
 * it first verifies it through LicenseVerifier, then resets the binding and check timestamps and
 * grants Pro or an MS tier. The constructor runs a one-time migration before any property can be
 * read.
 */
package ru.valtavel.app

import android.content.Context
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class Prefs(context: Context) {
    /**
     * The application context is kept instead of the caller's context, so a passed-in Activity is
     * not retained for the lifetime of this object.
     */
    private val appContext = context.applicationContext
    /**
     * Every property shares this one file. apply() updates the in-memory map at once and writes to
     * disk in the background, so a read right after a set on this instance sees the new value.
     */
    private val sp = appContext.getSharedPreferences("cz_scan", Context.MODE_PRIVATE)

    /**
     * These key strings are what is stored on the device; renaming one orphans the value saved
     * under the old key.
     */
    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_LOGIN = "login"
        private const val KEY_PASSWORD = "password"
        private const val KEY_DEMAND = "demand"
        private const val KEY_MODE = "scan_mode"
        private const val KEY_UPDATE = "update_url"
        private const val KEY_PRO_IAP = ""
        private const val KEY_PRO_LICENSE = "pro_license"
        private const val KEY_CRYPTO = "scan_crypto"
        private const val KEY_INTERACTIVE = "scan_interactive"
        private const val KEY_NEED_EAN = "need_ean"
        private const val KEY_NEED_KIZ = "need_kiz"
        private const val KEY_KEEP_SCREEN = "keep_screen_on"
        private const val KEY_COMPANY = "company_name"
        private const val KEY_COMPANY_AT = "company_fetched_at"
        private const val KEY_MS_TIER = "ms_tier"
        private const val KEY_MS_EXP = "ms_exp"
        private const val KEY_MS_BASE = "ms_base"
        private const val KEY_MS_DEVICE = "ms_device"
        private const val KEY_MS_ASK = "ms_ask"
        private const val KEY_MS_REMOVE = "ms_remove"
        private const val KEY_LICENSE_ID = "license_id"
        private const val KEY_LICENSE_EXP = "license_exp"
        private const val KEY_LIC_URL = "license_check_url"
        private const val KEY_BOUND_ANDROID = "bound_android_id"
        private const val KEY_ISSUED_REVOKED = "issued_revoked"
        private const val KEY_ISSUED_ACTIVATED = "issued_activated"
        private const val KEY_ISSUED_OK = "issued_check_ok"
        private const val KEY_ISSUED_ATTEMPT = "issued_check_attempt"
        private const val KEY_STORE_OK = "store_check_ok"
        private const val KEY_DEVICE_MISMATCH = "issued_device_mismatch"
        private const val KEY_ISSUED_WARN = "issued_warn_at"
        private const val KEY_ADS_ASKED = "ads_consent_asked"
        private const val KEY_ADS_CONSENT = "ads_consent"
        private const val KEY_LIST_STYLE = "assignment_list_style"
        private const val KEY_SUPPORT_CONTACT = "support_contact"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_PENDING_LOG = "pending_client_log"
        private const val KEY_SUPPORT = "support_tickets"
        private const val KEY_MIGRATED = "entitlements_v1"
        // These two values are the only modes applyModeAndUpdate accepts from a QR payload; any
        // other mode string is ignored.
        const val MODE_CAMERA = "camera"
        const val MODE_WEDGE = "wedge"
        const val DEFAULT_UPDATE = "https://app-vendor.example/apk2"
        const val EXAMPLE_SERVER = "https://site.ru/api/scan"
        /** Публичная страница приложения. */
        const val APP_PAGE_URL = "https://app-vendor.example/app"
        /** Политика конфиденциальности (фиксированный URL). */
        const val PRIVACY_URL = "https://app-vendor.example/privacy"

        /** Пустое значение и старый адрес заменяются на [DEFAULT_UPDATE]. */
        fun canonicalUpdateBase(raw: String?): String {
            // Null or blank input yields DEFAULT_UPDATE. The legacy apk address, in either scheme
            // and compared case-insensitively, is also mapped to it. Any other value is returned
            // trimmed, with its original case kept.
            val t = raw?.trim()?.trimEnd(*charArrayOf()) ?: ""
            if (t.isEmpty()) return DEFAULT_UPDATE
            return when (t.lowercase()) {
                "https://app-vendor.example/apk", "http://app-vendor.example/apk" -> DEFAULT_UPDATE
                else -> t
            }
        }
    }

    /**
     * The migration runs before any getter can be called, so every property already reflects its
     * outcome.
     */
    init {
        migrateEntitlements()
    }

    /**
     * The value is stored trimmed, and hasServerEndpoint treats a blank value as having no server.
     */
    var serverUrl: String
        get() = (sp.getString(KEY_SERVER, "") ?: "").trim().trimEnd(*charArrayOf())
        set(v) = sp.edit().putString(KEY_SERVER, v.trim().trimEnd(*charArrayOf())).apply()

    fun hasServerEndpoint(): Boolean = serverUrl.isNotBlank()

    var login: String
        get() = sp.getString(KEY_LOGIN, "") ?: ""
        set(v) = sp.edit().putString(KEY_LOGIN, v).apply()

    var password: String
        get() = sp.getString(KEY_PASSWORD, "") ?: ""
        set(v) = sp.edit().putString(KEY_PASSWORD, v).apply()

    var demandNo: String
        get() = sp.getString(KEY_DEMAND, "") ?: ""
        set(v) = sp.edit().putString(KEY_DEMAND, v).apply()

    /** По умолчанию = [DeviceInfo.defaultScanMode]; юзер переопределяет вручную. */
    var scanMode: String
        get() {
            // The first read persists the device default, so later reads return that stored choice
            // instead of recomputing it.
            if (!sp.contains(KEY_MODE)) {
                val d = DeviceInfo.defaultScanMode(appContext)
                sp.edit().putString(KEY_MODE, d).apply()
                return d
            }
            // Reached only when the key exists; the fallback covers a stored null.
            return sp.getString(KEY_MODE, DeviceInfo.defaultScanMode(appContext))
                ?: DeviceInfo.defaultScanMode(appContext)
        }
        set(v) = sp.edit().putString(KEY_MODE, v).apply()

    /**
     * The value is canonicalized on both write and read, so a legacy address saved before this
     * mapping existed is still replaced when read.
     */
    var updateUrl: String
        get() = canonicalUpdateBase(sp.getString(KEY_UPDATE, null))
        set(v) = sp.edit().putString(KEY_UPDATE, canonicalUpdateBase(v)).apply()

    /** Pro из покупки в магазине. */
    var proIap: Boolean
        get() = sp.getBoolean(KEY_PRO_IAP, false)
        set(v) = sp.edit().putBoolean(KEY_PRO_IAP, v).apply()

    /** Pro из подписанного QR. */
    var proLicense: Boolean
        get() = sp.getBoolean(KEY_PRO_LICENSE, false)
        set(v) = sp.edit().putBoolean(KEY_PRO_LICENSE, v).apply()

    /**
     * Zero means no expiry, because expired() treats values at or below 0 as never expired.
     */
    var licenseExp: Long
        get() = sp.getLong(KEY_LICENSE_EXP, 0L)
        set(v) = sp.edit().putLong(KEY_LICENSE_EXP, v).apply()

    /** Уровень подписки «МойСклад»: 0..2. */
    var msTier: Int
        get() = sp.getInt(KEY_MS_TIER, 0)
        set(v) = sp.edit().putInt(KEY_MS_TIER, v.coerceIn(0, 2)).apply()

    /**
     * Same rule as licenseExp: 0 disables the expiry check in msTierActive.
     */
    var msExp: Long
        get() = sp.getLong(KEY_MS_EXP, 0L)
        set(v) = sp.edit().putLong(KEY_MS_EXP, v).apply()

    /** Базовый URL API для МойСклад (если отличен от [serverUrl]). */
    var msBaseUrl: String
        get() = (sp.getString(KEY_MS_BASE, "") ?: "").trim().trimEnd(*charArrayOf())
        set(v) = sp.edit().putString(KEY_MS_BASE, v.trim().trimEnd(*charArrayOf())).apply()

    /** Чтение всегда отдаёт текущий ANDROID_ID; запись только сохраняет значение. */
    var msDeviceId: String
        get() = DeviceInfo.androidId(appContext)
        set(v) = sp.edit().putString(KEY_MS_DEVICE, v.trim()).apply()

    var scanWithCrypto: Boolean
        get() = sp.getBoolean(KEY_CRYPTO, false)
        set(v) = sp.edit().putBoolean(KEY_CRYPTO, v).apply()

    var scanInteractive: Boolean
        get() = sp.getBoolean(KEY_INTERACTIVE, false)
        set(v) = sp.edit().putBoolean(KEY_INTERACTIVE, v).apply()

    /**
     * Defaults to true until a signed QR or the user turns it off.
     */
    var needEan: Boolean
        get() = sp.getBoolean(KEY_NEED_EAN, true)
        set(v) = sp.edit().putBoolean(KEY_NEED_EAN, v).apply()

    var needKiz: Boolean
        get() = sp.getBoolean(KEY_NEED_KIZ, true)
        set(v) = sp.edit().putBoolean(KEY_NEED_KIZ, v).apply()

    /** Не гасить экран во время сканирования. */
    var keepScreenOn: Boolean
        get() = sp.getBoolean(KEY_KEEP_SCREEN, false)
        set(v) = sp.edit().putBoolean(KEY_KEEP_SCREEN, v).apply()

    /** Кэш юрлица для заголовка экрана. */
    var companyName: String
        get() = sp.getString(KEY_COMPANY, "")?.trim() ?: ""
        set(v) = sp.edit().putString(KEY_COMPANY, v.trim()).apply()

    /**
     * A value of 0 means never fetched, which lets maybeApplyCompany accept the next API value at
     * once.
     */
    var companyFetchedAt: Long
        get() = sp.getLong(KEY_COMPANY_AT, 0L)
        set(v) = sp.edit().putLong(KEY_COMPANY_AT, v).apply()

    /** Подтверждение перед отправкой в МойСклад. */
    var msAskBeforeSend: Boolean
        get() = sp.getBoolean(KEY_MS_ASK, true)
        set(v) = sp.edit().putBoolean(KEY_MS_ASK, v).apply()

    var msRemoveEnabled: Boolean
        get() = sp.getBoolean(KEY_MS_REMOVE, false)
        set(v) = sp.edit().putBoolean(KEY_MS_REMOVE, v).apply()

    /** id лицензии из QR. */
    var issuedLicenseId: String
        get() = sp.getString(KEY_LICENSE_ID, "") ?: ""
        set(v) = sp.edit().putString(KEY_LICENSE_ID, v.trim()).apply()

    /** Базовый URL проверки лицензии. */
    var licenseCheckUrl: String
        get() = (sp.getString(KEY_LIC_URL, "") ?: "").trim().trimEnd(*charArrayOf())
        set(v) = sp.edit().putString(KEY_LIC_URL, v.trim().trimEnd(*charArrayOf())).apply()

    /** ANDROID_ID, к которому привязана выданная лицензия. */
    var boundAndroidId: String
        get() = sp.getString(KEY_BOUND_ANDROID, "") ?: ""
        set(v) = sp.edit().putString(KEY_BOUND_ANDROID, v).apply()

    /** Выданная лицензия отозвана. */
    var issuedRevoked: Boolean
        get() = sp.getBoolean(KEY_ISSUED_REVOKED, false)
        set(v) = sp.edit().putBoolean(KEY_ISSUED_REVOKED, v).apply()

    /**
     * Set when a signed QR is applied; issuedCacheAlive counts the weekly window from here until
     * the first successful server check.
     */
    var issuedActivatedAt: Long
        get() = sp.getLong(KEY_ISSUED_ACTIVATED, 0L)
        set(v) = sp.edit().putLong(KEY_ISSUED_ACTIVATED, v).apply()

    /** Последняя успешная сверка с сервером (окно 7 дней). */
    var lastIssuedCheckOkAt: Long
        get() = sp.getLong(KEY_ISSUED_OK, 0L)
        set(v) = sp.edit().putLong(KEY_ISSUED_OK, v).apply()

    /** Последняя *попытка* сверки. */
    var lastIssuedCheckAttemptAt: Long
        get() = sp.getLong(KEY_ISSUED_ATTEMPT, 0L)
        set(v) = sp.edit().putLong(KEY_ISSUED_ATTEMPT, v).apply()

    /** Последняя успешная сверка покупки в магазине. */
    var lastStoreCheckOkAt: Long
        get() = sp.getLong(KEY_STORE_OK, 0L)
        set(v) = sp.edit().putLong(KEY_STORE_OK, v).apply()

    /** Лицензия активна на другом ANDROID_ID — локальный Pro выключен. */
    var issuedDeviceMismatch: Boolean
        get() = sp.getBoolean(KEY_DEVICE_MISMATCH, false)
        set(v) = sp.edit().putBoolean(KEY_DEVICE_MISMATCH, v).apply()

    var lastIssuedWarnAt: Long
        get() = sp.getLong(KEY_ISSUED_WARN, 0L)
        set(v) = sp.edit().putLong(KEY_ISSUED_WARN, v).apply()

    /** true — пользователь уже ответил на диалог согласия на рекламу. */
    var adsConsentAsked: Boolean
        get() = sp.getBoolean(KEY_ADS_ASKED, false)
        set(v) = sp.edit().putBoolean(KEY_ADS_ASKED, v).apply()

    /** Согласие на персонализированную рекламу. */
    var adsConsent: Boolean
        get() = sp.getBoolean(KEY_ADS_CONSENT, false)
        set(v) = sp.edit().putBoolean(KEY_ADS_CONSENT, v).apply()

    /** Стиль карточки списка заданий (0..6), по умолчанию 1. */
    var assignmentListStyle: Int
        get() = sp.getInt(KEY_LIST_STYLE, 1).coerceIn(0, 6)
        set(v) = sp.edit().putInt(KEY_LIST_STYLE, v.coerceIn(0, 6)).apply()

    /** Лог диагностики, не дошедший до сервера. */
    var pendingClientLog: String
        get() = sp.getString(KEY_PENDING_LOG, "") ?: ""
        set(v) = sp.edit().putString(KEY_PENDING_LOG, v).apply()

    /** Контакт обратной связи для ответа поддержки. */
    var supportContact: String
        get() = sp.getString(KEY_SUPPORT_CONTACT, "") ?: ""
        set(v) = sp.edit().putString(KEY_SUPPORT_CONTACT, v.trim()).apply()

    /** Стабильный id установки. */
    fun installId(): String {
        // The id is generated lazily on the first call and persisted; a blank stored value
        // produces a new UUID.
        val existing = sp.getString(KEY_INSTALL_ID, "") ?: ""
        if (existing.isNotBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        sp.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    /** JSON обращений поддержки (локальная история). */
    var supportTicketsJson: String
        get() = sp.getString(KEY_SUPPORT, "") ?: ""
        set(v) = sp.edit().putString(KEY_SUPPORT, v).apply()

    /** Привязка к ANDROID_ID. Пустая привязка считается совпадением. */
    fun deviceMatchesBound(): Boolean {
        // The binding is blank until a signed QR is applied, so unbound installs always pass.
        if (boundAndroidId.isBlank()) return true
        return boundAndroidId == DeviceInfo.androidId(appContext)
    }

    /** Pro из магазина — не требует серверного кэша/привязки. */
    fun storeProActive(): Boolean = proIap

    /** Pro из подписанного QR выданной лицензии. */
    fun issuedProActive(): Boolean {
        // Each check alone disables issued Pro. Example: proLicense true, licenseExp 0, blank
        // binding and a live cache give true; setting issuedRevoked afterwards gives false no
        // matter what the other fields hold.
        if (!proLicense || issuedRevoked) return false
        if (issuedDeviceMismatch) return false
        if (expired(licenseExp)) return false
        if (!deviceMatchesBound()) return false
        return issuedCacheAlive()
    }

    /** Pro по выданной лицензии. */
    fun proLicenseActive(): Boolean = issuedProActive()

    /** Уровень МС с учётом истечения, чужого устройства и кэша выдачи. */
    fun msTierActive(): Int {
        // Uses the same gates as issuedProActive, but against msTier and msExp; proLicense plays
        // no part here.
        if (msTier <= 0 || issuedRevoked) return 0
        if (issuedDeviceMismatch) return 0
        if (expired(msExp)) return 0
        if (!deviceMatchesBound()) return 0
        if (!issuedCacheAlive()) return 0
        return msTier
    }

    /** Окно в неделю с последней успешной сверки (или с активации). */
    private fun issuedCacheAlive(): Boolean {
        // With no check base or no license id the weekly window does not apply, so the cache
        // counts as alive.
        if (issuedCheckBase().isBlank() || issuedLicenseId.isBlank()) return true
        val now = System.currentTimeMillis()
        // The last successful server check is preferred; when it is 0, the activation time starts
        // the window.
        val last = lastIssuedCheckOkAt.takeIf { it > 0L } ?: issuedActivatedAt
        // If neither time was recorded, the cache is treated as alive.
        if (last <= 0L) return true
        // 7 × 24 × 3,600,000 = 604,800,000 ms. A last success 8 days ago exceeds this, so both Pro
        // and the MS tier turn off until a new successful check.
        return now - last <= 7L * 24 * 3600_000L
    }

    /**
     * Clears only the MS entitlement. License identity, binding and company are kept while
     * proLicense is set, because issued Pro still depends on them through issuedCacheAlive and
     * deviceMatchesBound.
     */
    fun clearMs() {
        msTier = 0
        msExp = 0L
        msBaseUrl = ""
        msDeviceId = ""
        if (!proLicense) {
            issuedLicenseId = ""
            licenseCheckUrl = ""
            boundAndroidId = ""
            clearCompany()
        }
    }

    /** Отзыв выданной лицензии. */
    fun dropIssuedLicense() {
        // issuedRevoked blocks both entitlement checks; only a later signed QR clears it again.
        // Zeroing the last success makes any window fall back to the activation time.
        issuedRevoked = true
        proLicense = false
        licenseExp = 0L
        msTier = 0
        msExp = 0L
        lastIssuedCheckOkAt = 0L
        clearCompany()
    }

    /**
     * Returned to the caller, which can show the message; ok is false for every rejected payload.
     */
    data class ConfigApplyResult(val ok: Boolean, val message: String)

    /** JSON из QR настроек; подписанный QR дополнительно активирует Pro/МС, IAP не трогает. */
    fun applyConfigJson(raw: String): ConfigApplyResult {
        /**
         * Any parse error becomes a failed result instead of an exception.
         */
        val json = try {
            JSONObject(raw.trim())
        } catch (e: Exception) {
            return ConfigApplyResult(false, "Некорректный QR")
        }
        val hasSig = json.optString("").trim().isNotEmpty()
        val proFromQr = LicenseVerifier.flag(json, "")
        val msTierFromQr = when {
            json.has("") -> LicenseVerifier.intVal(json, "").coerceIn(0, 2)
            // The tier is clamped to 0..2; for example, 7 becomes 2 and a negative value becomes
            // 0.
            json.has("ms_tier") -> LicenseVerifier.intVal(json, "ms_tier").coerceIn(0, 2)
            else -> 0
        }

        /**
         * Unsigned payloads always apply mode and update first. Server fields or entitlement
         * fields are saved only if store Pro or issued Pro is already active; otherwise the
         * payload is rejected and only mode and update remain. Unsigned payloads never set
         * proLicense or msTier.
         */
        if (!hasSig) {
            applyModeAndUpdate(json)
            if (proFromQr || msTierFromQr > 0 || json.has("url") || json.has("") || json.has("login")) {
                if (!proIap && !issuedProActive()) {
                    return ConfigApplyResult(
                        false,
                        ""
                    )
                }
                applyServerFields(json)
                return ConfigApplyResult(true, "Настройки сохранены: $serverUrl")
            }
            return ConfigApplyResult(true, "Настройки с QR сохранены")
        }
        /**
         * Verification happens before any entitlement write, so a bad signature leaves all state
         * untouched.
         */
        if (!LicenseVerifier.verify(json, "")) return ConfigApplyResult(false, "Подпись QR неверна")
        val exp = LicenseVerifier.expMillis(json.optLong("exp", 0L))
        /**
         * An exp of 0 passes, because expired() treats it as no expiry.
         */
        if (expired(exp)) return ConfigApplyResult(false, "Срок лицензии истёк")

        applyModeAndUpdate(json)
        val parts = mutableListOf<String>()
        val nowTs = System.currentTimeMillis()
        val licId = json.optString("").ifBlank { json.optString("") }
            .ifBlank { json.optString("").take(32) }
        /**
         * Applying a signed QR rebinds the license to this device, clears revocation and mismatch,
         * and restarts the weekly window from now. It also zeroes both check stamps and clears the
         * company, so the company for the new license is fetched at once.
         */
        if (json.has("")) licenseCheckUrl = json.optString("")
        if (licId.isNotBlank()) issuedLicenseId = licId
        boundAndroidId = DeviceInfo.androidId(appContext)
        issuedRevoked = false
        issuedDeviceMismatch = false
        issuedActivatedAt = nowTs
        lastIssuedCheckOkAt = 0L
        lastIssuedCheckAttemptAt = 0L
        clearCompany()

        /**
         * Only the Pro grant writes server credentials through applyServerFields.
         */
        if (proFromQr) {
            proLicense = true
            licenseExp = exp
            applyServerFields(json)
            parts.add("")
        }
        /**
         * The MS base comes from ms_base, or else from url. serverUrl is written here only when
         * Pro was not also granted, since applyServerFields has already set it in that case.
         */
        if (msTierFromQr > 0) {
            msTier = msTierFromQr
            msExp = exp
            msDeviceId = DeviceInfo.androidId(appContext)
            when {
                json.has("ms_base") -> msBaseUrl = json.optString("ms_base")
                json.has("url") -> msBaseUrl = json.optString("url")
            }
            if (json.has("url") && !proFromQr) serverUrl = json.optString("url")
            parts.add("МойСклад $msTierFromQr")
        }
        /**
         * Warehouse flags are applied only on the signed path, because the unsigned branch returns
         * earlier; the labels collected in parts form the success message.
         */
        applyWarehouseFlags(json, parts)
        if (parts.isEmpty()) return ConfigApplyResult(true, "Настройки с QR сохранены")
        return ConfigApplyResult(true, "Активировано: ${parts.joinToString("")}")
    }

    private fun applyServerFields(o: JSONObject) {
        // Each credential is read from two accepted field names; when both are present, the later
        // write wins.
        if (o.has("url")) serverUrl = o.getString("url")
        if (o.has("")) login = o.getString("")
        if (o.has("login")) login = o.getString("login")
        if (o.has("")) password = o.getString("")
        if (o.has("password")) password = o.getString("password")
    }

    /** Режим сканирования (только камера или клавиатурный ввод) и адрес обновлений. */
    private fun applyModeAndUpdate(o: JSONObject) {
        // An unrecognized mode is ignored and the current scanMode stays.
        if (o.has("mode")) {
            val m = o.getString("mode")
            if (m == MODE_CAMERA || m == MODE_WEDGE) scanMode = m
        }
        if (o.has("update")) updateUrl = o.getString("update")
    }

    /**
     * A flag is changed only when its field is present and non-null, so a missing field keeps the
     * current setting.
     */
    private fun applyWarehouseFlags(o: JSONObject, parts: MutableList<String>) {
        if (o.has("crypto") && !o.isNull("crypto")) {
            scanWithCrypto = LicenseVerifier.flag(o, "crypto")
            if (scanWithCrypto) parts.add("")
        }
        if (o.has("interactive") && !o.isNull("interactive")) {
            scanInteractive = LicenseVerifier.flag(o, "interactive")
            if (scanInteractive) parts.add("")
        }
        if (o.has("") && !o.isNull("")) {
            needEan = LicenseVerifier.flag(o, "")
        }
        if (o.has("") && !o.isNull("")) {
            needKiz = LicenseVerifier.flag(o, "")
        }
        if (o.has("awake") && !o.isNull("awake")) {
            keepScreenOn = LicenseVerifier.flag(o, "awake")
            if (keepScreenOn) parts.add("не гасить экран")
        }
        if (o.has("ms_always") && !o.isNull("ms_always")) {
            val always = LicenseVerifier.flag(o, "ms_always")
            // The flag is inverted: ms_always true stores msAskBeforeSend false, so sending skips
            // the confirmation.
            msAskBeforeSend = !always
            if (always) parts.add("всегда в МС")
        }
        if (o.has("ms_remove") && !o.isNull("ms_remove")) {
            msRemoveEnabled = LicenseVerifier.flag(o, "ms_remove")
            if (msRemoveEnabled) parts.add("")
        }
    }

    /**
     * Юрлицо для заголовка; обновляется не чаще раза в 30 дней.
     */
    fun maybeApplyCompany(fromApi: String) {
        val now = System.currentTimeMillis()
        // 30 × 86,400,000 = 2,592,000,000 ms. Example: a fetch 10 days ago returns here without
        // touching anything.
        if (companyFetchedAt > 0L && now - companyFetchedAt < 30L * 86_400_000L) return
        val v = fromApi.trim()
        // A blank API value with no stored name writes nothing, so the next call tries again
        // instead of waiting 30 days.
        if (v.isBlank()) {
            if (companyName.isBlank()) return
            // Пустое значение не стирает сохранённое имя — только продлеваем кэш.
            companyFetchedAt = now
            return
        }
        companyName = v
        companyFetchedAt = now
    }

    /** Заголовок: «ЧЗ Скан», документ и юрлицо в скобках. */
    fun screenTitle(docType: String? = null, docNo: String? = null): String {
        val doc = docType?.takeIf { it.isNotBlank() }?.let {
            when {
                it.equals("supply", true) -> ""
                else -> ""
            }
        }.orEmpty()
        // The document number is appended only when a label exists; a number without a label is
        // dropped.
        val docPart = if (doc.isNotBlank() && !docNo.isNullOrBlank()) "$doc $docNo" else doc
        val co = companyName
        return buildString {
            append("ЧЗ Скан")
            if (docPart.isNotBlank()) append("").append(docPart)
            // The company, when known, is appended in parentheses after the title.
            if (co.isNotBlank()) append(" (").append(co).append(")")
        }
    }

    private fun clearCompany() {
        companyName = ""
        companyFetchedAt = 0L
    }

    /**
     * MS requests go to msBaseUrl and fall back to serverUrl when it is blank.
     */
    fun msEndpoint(): String = msBaseUrl.ifBlank { serverUrl }

    /** Базовый URL сверки выданной лицензии — с fallback на [serverUrl]. */
    fun issuedCheckBase(): String =
        licenseCheckUrl.takeIf { it.isNotBlank() }
            ?: msBaseUrl.takeIf { it.isNotBlank() }
            ?: serverUrl.takeIf { it.isNotBlank() }
            ?: ""

    /** Сериализация конфига для QR. */
    @Throws(JSONException::class)
    fun toConfigJson(): String =
        JSONObject()
            .put("", 2)
            .put("url", serverUrl)
            .put("", login)
            .put("mode", scanMode)
            .put("update", updateUrl)
            .toString()

    /**
     * Any value at or below 0 means no expiry.
     */
    private fun expired(expMs: Long): Boolean {
        if (expMs <= 0) return false
        return System.currentTimeMillis() > expMs
    }

    private fun migrateEntitlements() {
        // The flag is written before the checks, so the migration runs once per install even when
        // it exits early.
        if (sp.getBoolean(KEY_MIGRATED, false)) return
        sp.edit().putBoolean(KEY_MIGRATED, true).apply()
        val server = (sp.getString(KEY_SERVER, "") ?: "").trim()
        if (server.isEmpty()) return
        // Installs that already have a server but neither Pro flag get proLicense set to true.
        // Installs without a server are only marked as migrated.
        if (sp.getBoolean(KEY_PRO_IAP, false) || sp.getBoolean(KEY_PRO_LICENSE, false)) return
        sp.edit().putBoolean(KEY_PRO_LICENSE, true).apply()
    }
}
