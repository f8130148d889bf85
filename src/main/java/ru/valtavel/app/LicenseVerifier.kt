package ru.valtavel.app

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Поля QR-лицензии и проверка её подписи (HMAC-SHA256 ключом [BuildConfig.LICENSE_HMAC_KEY]). */
object LicenseVerifier {

    /** true, 1, "1", "true", "yes", "on"; всё прочее и отсутствие поля — false. */
    fun flag(json: JSONObject, key: String): Boolean =
        when (val v = json.opt(key)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> false
        }

    /** Целое из числа или строки; иначе 0. */
    fun intVal(json: JSONObject, key: String): Int =
        when (val v = json.opt(key)) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: 0
            else -> 0
        }

    /** Срок из QR в секундах или миллисекундах → миллисекунды; 0 остаётся 0. */
    fun expMillis(exp: Long): Long =
        if (exp in 1 until 100_000_000_000L) exp * 1000L else exp

    /**
     * Подпись в поле [sigKey]: hex HMAC-SHA256 остальных полей, взятых по ключам в алфавитном
     * порядке как «ключ=значение», через «&».
     */
    fun verify(json: JSONObject, sigKey: String): Boolean {
        val sig = json.optString(sigKey).trim().lowercase()
        if (sig.isEmpty()) return false
        val payload = json.keys().asSequence().filter { it != sigKey }.sorted()
            .joinToString("&") { "$it=${json.opt(it)}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(BuildConfig.LICENSE_HMAC_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(expected.toByteArray(), sig.toByteArray())
    }
}
