package ru.valtavel.app

/**
 * Data class, so equality and copy() cover all seven fields, including read.
 */
data class SupportTicket(
    val id: String,
    val createdAt: Long,
    val contact: String,
    val message: String,
    val reply: String = "",
    val replyAt: Long = 0,
    val read: Boolean = false
)
