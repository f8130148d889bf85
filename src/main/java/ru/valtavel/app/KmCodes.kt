/*
 * Normalises a marking code for scanning by removing the GS1 wrapper and, unless asked to keep it,
 * the crypto tail.
 */
package ru.valtavel.app

/**
 * Код маркировки без криптохвоста.
 */
object KmCodes {
    private const val GS = '\u001D'

    // Хвост без GS: 91 + 4 символа ключа + 92 + криптоподпись; одно "91" бывает и в серийном номере.
    private val cryptoTail = Regex("91.{4}92")

    fun forScan(raw: String, keepCrypto: Boolean): String {
        val c = ScanCodes.stripGs1Wrapper(raw)
        // Empty input and input starting with "{" pass through without crypto stripping.
        return if (c.isEmpty() || c.startsWith("{") || keepCrypto) c else stripCrypto(c)
    }

    fun stripCrypto(s: String): String {
        val c = ScanCodes.stripGs1Wrapper(s)
        val sep = c.indexOf(GS)
        // When a GS is present, everything from the first GS onward is dropped.
        if (sep >= 0) return c.substring(0, sep)

        // Without a GS, the code expects 01 plus 14 GTIN characters, then AI 21 at index 16 with
        // the serial from 18. The tail is cut only where a match starts after index 18.
        if (c.length >= 20 && c.startsWith("01")) {
            val ai2 = c.substring(16, 18)
            if (ai2 == "21") {
                val ai = 18
                val cryptoStart = cryptoTail.find(c, ai)?.range?.first ?: -1
                if (cryptoStart > ai) return c.substring(0, cryptoStart)
            }
        }
        return c
    }
}
