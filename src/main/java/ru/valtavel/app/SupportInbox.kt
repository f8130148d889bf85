/*
 * Stores up to MAX support tickets as a JSON array string in Prefs. Each operation loads the whole
 * list, changes it and saves it back, with no in-memory copy in between. Both addSent and
 * applyReplies insert new tickets at index 0, and every truncation keeps the first MAX, so the
 * oldest tickets are dropped.
 */
package ru.valtavel.app

import org.json.JSONArray
import org.json.JSONObject

/** Обращение: ваше сообщение + ответ сервера. */
data class SupportTicket(
    val id: String,
    val createdAt: Long,
    val contact: String,
    val message: String,
    val reply: String = "",
    val replyAt: Long = 0L,
    val read: Boolean = false
)

object SupportInbox {
    const val MAX = 5

    /**
     * Missing fields fall back to opt* defaults, and non-object entries are skipped. Malformed
     * JSON yields an empty list.
     */
    fun load(prefs: Prefs): List<SupportTicket> {
        val raw = prefs.supportTicketsJson
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val list = ArrayList<SupportTicket>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    SupportTicket(
                        id = o.optString("id"),
                        createdAt = o.optLong("createdAt"),
                        contact = o.optString("contact"),
                        message = o.optString("message"),
                        reply = o.optString("reply"),
                        replyAt = o.optLong("replyAt"),
                        read = o.optBoolean("read", false)
                    )
                )
            }
            list.take(MAX)
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Writes the whole list, replacing the previous value, and keeps only the first MAX entries.
     */
    fun save(prefs: Prefs, tickets: List<SupportTicket>) {
        val arr = JSONArray()
        for (t in tickets.take(MAX)) {
            arr.put(JSONObject()
                .put("id", t.id)
                .put("createdAt", t.createdAt)
                .put("contact", t.contact)
                .put("message", t.message)
                .put("reply", t.reply)
                .put("replyAt", t.replyAt)
                .put("read", t.read))
        }
        prefs.supportTicketsJson = arr.toString()
    }

    /**
     * The server id is used when present; otherwise the id is "local-" plus the current millis.
     * With five tickets stored, adding a sixth drops the oldest.
     */
    fun addSent(prefs: Prefs, contact: String, message: String, serverId: String): SupportTicket {
        val id = serverId.ifBlank { "local-${System.currentTimeMillis()}" }
        val ticket = SupportTicket(id, System.currentTimeMillis(), contact, message)
        save(prefs, (listOf(ticket) + load(prefs)).take(MAX))
        return ticket
    }

    /** Сливает ответы с сервера. Возвращает true если появились/обновились ответы. */
    fun applyReplies(prefs: Prefs, replies: List<ApiClient.SupportReply>): Boolean {
        if (replies.isEmpty()) return false
        val current = load(prefs).toMutableList()
        var changed = false
        for (r in replies) {
            if (r.id.isBlank() || r.reply.isBlank()) continue
            val idx = current.indexOfFirst { it.id == r.id }
            if (idx >= 0) {
                val prev = current[idx]
                if (prev.reply == r.reply) continue
                current[idx] = prev.copy(reply = r.reply, replyAt = r.replyAt, read = false)
            } else {
                current.add(0, SupportTicket(
                    id = r.id,
                    createdAt = if (r.replyAt > 0) r.replyAt else System.currentTimeMillis(),
                    contact = "",
                    message = r.message.ifBlank { "Обращение" },
                    reply = r.reply,
                    replyAt = r.replyAt,
                    read = false
                ))
            }
            changed = true
        }
        if (changed) save(prefs, current.take(MAX))
        return changed
    }

    /**
     * Returns the first ticket with an unread reply in stored order, which is the newest such
     * ticket.
     */
    fun unread(prefs: Prefs): SupportTicket? =
        load(prefs).firstOrNull { it.reply.isNotBlank() && !it.read }

    /**
     * An unknown id leaves every ticket as it was, but the list is still saved.
     */
    fun markRead(prefs: Prefs, id: String) {
        val list = load(prefs).map { if (it.id == id) it.copy(read = true) else it }
        save(prefs, list)
    }
}
