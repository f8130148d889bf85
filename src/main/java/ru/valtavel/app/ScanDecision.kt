/*
 * Result of handling one scan: success, listing, beep count, message and optional keys.
 */
package ru.valtavel.app

data class ScanDecision(
    val ok: Boolean,
    val addToList: Boolean,
    val beeps: Int,
    val message: String,
    val commitKey: String? = null,
    val supplementKey: String? = null,
    val consumeSupplement: Boolean = false,
)
