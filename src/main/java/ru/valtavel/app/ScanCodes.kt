/*
 * Classifies scanned codes, normalizes GTINs and matches scans to assignment items.
 * stripGs1Wrapper cleans the raw text. extractGtinAfterAi01 finds a 14-digit GTIN after identifier
 * 01, and kind, normalizeGtin and gtinLabel build on both. keys expands a code into its digits,
 * padded GTIN, 13-digit form and trimmed text. findByEan and findByGtin compare those key sets and
 * prefer items whose remain is above zero.
 */
package ru.valtavel.app

/** Нормализация EAN / GTIN / КИЗ. */
object ScanCodes {

    private const val GS = '\u001D'

    private val digitalLink01 = Regex("""/01/(\d{14})""")
    private val ai01Anywhere = Regex("""01(\d{14})""")

    fun stripGs1Wrapper(raw: String): String {
        var s = raw.trim()
        // Symbology identifier such as "]d2" / "]C1"
        if (s.startsWith("]") && s.length >= 3) {
            // Any text starting with a bracket loses exactly three characters; what they are is
            // not checked.
            s = s.substring(3)
        }
        // Leading FNC1 / control characters
        while (s.isNotEmpty() && (s[0] == GS || s[0].code < 32 || s[0] == 'è' || s[0] == 'ç')) {
            s = s.substring(1)
        }
        return s
    }

    enum class Kind { EAN, KIZ, OTHER }

    fun kind(raw: String): Kind {
        val s = stripGs1Wrapper(raw)
        if (s.isEmpty()) return Kind.OTHER
        if (s.indexOf(GS) >= 0) return Kind.KIZ
        val gtin = extractGtinAfterAi01(s)
        if (gtin != null && (s.startsWith("01") || s.startsWith("(01)") || s.contains("/01/"))) {
            return Kind.KIZ
        }
        if (gtin != null && s.length > 16) return Kind.KIZ
        val d = digits(s)
        // At most one non-digit is allowed: "4601234567890" (13 digits, length 13) is EAN, while
        // "460-123-4567" (10 digits, length 12) is OTHER.
        val plainEan = d.length in 8..14 && d.length >= s.length - 1
        if (plainEan) return Kind.EAN
        return Kind.OTHER
    }

    fun digits(s: String): String = s.filter { it.isDigit() }

    fun normalizeGtin(raw: String): String? {
        extractGtinAfterAi01(raw)?.let { return it }

        val d = digits(raw)
        if (d.isEmpty()) return null
        // Short input is left-padded and long input truncated, so "12345678" becomes
        // "00000012345678".
        val norm = if (d.length <= 14) d.padStart(14, '0') else d.take(14)
        if (norm.all { it == '0' }) return null
        return norm
    }

    fun gtinFromKiz(raw: String): String? = extractGtinAfterAi01(raw)

    fun gtinLabel(gtin: String): String {
        val norm = normalizeGtin(gtin) ?: gtin
        // A 14-digit GTIN with a leading zero also shows its 13-digit form, as in "4601234567890 /
        // 04601234567890".
        val short = if (norm.length == 14 && norm.startsWith("0")) norm.substring(1) else norm
        return if (short != norm) "$short / $norm" else norm
    }

    fun extractGtinAfterAi01(raw: String): String? {
        val s = stripGs1Wrapper(raw)
        if (s.startsWith("(01)")) {
            take14(s, 4)?.let { return it }
        }
        if (s.startsWith("01")) {
            take14(s, 2)?.let { return it }
        }
        val gsIdx = s.indexOf(GS + "01")
        if (gsIdx >= 0) {
            take14(s, gsIdx + 3)?.let { return it }
        }
        digitalLink01.find(s)?.groupValues?.get(1)?.let { return padGtin14(it) }
        // The unanchored search runs only on texts longer than 16 characters, so a plain 13- or
        // 14-digit barcode containing "01" is not read as a GTIN.
        if (s.length > 16) {
            ai01Anywhere.find(s)?.groupValues?.get(1)?.let { return padGtin14(it) }
        }
        return null
    }

    // 14 digits starting at offset, or null if they are missing or not all digits
    private fun take14(s: String, offset: Int): String? {
        if (offset + 14 > s.length) return null
        val chunk = s.substring(offset, offset + 14)
        if (!chunk.all { it.isDigit() }) return null
        return padGtin14(chunk)
    }

    private fun padGtin14(d: String): String? {
        val norm = if (d.length <= 14) d.padStart(14, '0') else d.take(14)
        // An all-zero result becomes null, so no caller receives "00000000000000".
        return norm.takeIf { !it.all { c -> c == '0' } }
    }

    fun keys(raw: String): Set<String> {
        val out = mutableSetOf<String>()
        val d = digits(raw)
        if (d.isNotEmpty()) {
            out.add(d)
            // For "4601234567890" the keys are that string and "04601234567890"; an AI 01 code
            // contributes its embedded GTIN instead of its padded digits.
            val gtin = extractGtinAfterAi01(raw) ?: normalizeGtin(d)
            if (gtin != null) {
                out.add(gtin)
                if (gtin.startsWith("0") && gtin.length == 14) {
                    out.add(gtin.substring(1))
                }
            }
        }
        // The trimmed raw text is kept so that non-numeric article codes can still match exactly.
        raw.trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        return out
    }

    fun itemKey(item: ApiClient.AssignmentItem): String {
        if (item.positionId.isNotBlank()) return item.positionId
        return listOf(item.productId, item.gtin, item.name, item.cell).joinToString("|")
    }

    fun findByEan(items: List<ApiClient.AssignmentItem>, code: String): ApiClient.AssignmentItem? {
        val codeKeys = keys(code)
        if (codeKeys.isEmpty()) return null
        // Returns the first matching item with remain above zero, or else the first match of any
        // remain.
        return items.firstOrNull { it.remain > 0 && matches(codeKeys, it) }
            ?: items.firstOrNull { matches(codeKeys, it) }
    }

    private fun matches(codeKeys: Set<String>, item: ApiClient.AssignmentItem): Boolean {
        val itemKeys = mutableSetOf<String>()
        item.barcodes.forEach { itemKeys.addAll(keys(it)) }
        item.gtins.forEach { itemKeys.addAll(keys(it)) }
        if (item.gtin.isNotBlank()) itemKeys.addAll(keys(item.gtin))
        if (item.code.isNotBlank()) itemKeys.addAll(keys(item.code))
        if (item.article.isNotBlank()) itemKeys.addAll(keys(item.article))
        return itemKeys.any { codeKeys.contains(it) }
    }

    fun findByGtin(items: List<ApiClient.AssignmentItem>, gtin: String): List<ApiClient.AssignmentItem> {
        // A code with no digits, or only zeros, yields no GTIN and an empty list.
        val norm = extractGtinAfterAi01(gtin) ?: normalizeGtin(gtin) ?: return emptyList()
        val gtinKeys = keys(norm)
        val withRemain = items.filter { it.remain > 0 && matchesGtin(gtinKeys, it) }
        if (withRemain.isNotEmpty()) return withRemain
        return items.filter { matchesGtin(gtinKeys, it) }
    }

    /**
     * Unlike matches, only gtins, gtin and barcodes are compared; code and article are ignored.
     */
    private fun matchesGtin(gtinKeys: Set<String>, item: ApiClient.AssignmentItem): Boolean {
        val itemKeys = mutableSetOf<String>()
        item.gtins.forEach { itemKeys.addAll(keys(it)) }
        if (item.gtin.isNotBlank()) itemKeys.addAll(keys(item.gtin))
        item.barcodes.forEach { itemKeys.addAll(keys(it)) }
        return itemKeys.any { gtinKeys.contains(it) }
    }
}
