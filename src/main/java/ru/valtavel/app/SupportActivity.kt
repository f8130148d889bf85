/*
 * Shows a support request form and the locally stored list of requests with their replies. Sending
 * runs on a worker thread, and on success the request is saved through SupportInbox and the list
 * is redrawn. On creation, stored requests are drawn at once. Replies are then fetched on a worker
 * thread and merged, and the list is redrawn only if the merge changed something. Tapping a row,
 * or passing a ticket id in the intent, opens a dialog whose OK button marks an unread reply as
 * read.
 */
package ru.valtavel.app

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import ru.valtavel.app.databinding.ActivitySupportBinding

/** Форма обращения в поддержку + список обращений с ответами. */
class SupportActivity : AppCompatActivity() {
    lateinit var binding: ActivitySupportBinding
    lateinit var prefs: Prefs
    /**
     * The pattern has no year, so a timestamp is shown as, for example, "05.03 14:07".
     */
    private val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.support_title)
        prefs = Prefs(this)
        binding.contactInput.setText(prefs.supportContact)
        binding.btnSendSupport.setOnClickListener { send() }
        // Stored requests appear immediately, before any network result; refreshReplies may redraw
        // later.
        renderHistory()
        refreshReplies()
        // Открыть обращение по id, переданному в интенте
        intent.getStringExtra(EXTRA_OPEN_ID)?.takeIf { it.isNotBlank() }?.let { id ->
            SupportInbox.load(prefs).firstOrNull { it.id == id }?.let { showTicket(it) }
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Both fields are trimmed and must be non-blank. The contact is saved before the request, so
     * it survives a failed send. The button stays disabled until the response returns, which
     * prevents duplicate submissions.
     */
    private fun send() {
        val contact = binding.contactInput.text?.toString()?.trim().orEmpty()
        val message = binding.messageInput.text?.toString()?.trim().orEmpty()
        if (contact.isBlank() || message.isBlank()) {
            Toast.makeText(this, "Укажите контакт и сообщение", Toast.LENGTH_SHORT).show(); return
        }
        prefs.supportContact = contact
        binding.btnSendSupport.isEnabled = false
        // When no company name is stored, the device label is sent in its place.
        val company = prefs.companyName.ifBlank { DeviceInfo.deviceLabel(this) }
        thread {
            // This call blocks, so it runs off the UI thread; the result is handled back on the UI
            // thread.
            val r = ApiClient.supportSend(company, contact, message, DeviceInfo.deviceLabel(this),
                "${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}", prefs.issuedLicenseId, DeviceInfo.androidId(this))
            runOnUiThread {
                binding.btnSendSupport.isEnabled = true
                if (r.ok) {
                    // The returned path becomes the ticket id; when it is empty, addSent generates
                    // a local id.
                    SupportInbox.addSent(prefs, contact, message, r.path.orEmpty())
                    binding.messageInput.setText("")
                    Toast.makeText(this, "Отправлено", Toast.LENGTH_LONG).show()
                    renderHistory()
                } else Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Загружает ответы сервера и обновляет список обращений. */
    private fun refreshReplies() {
        thread {
            // The issued check base is used when it is non-blank; otherwise the endpoint from
            // msEndpoint is used.
            val check = prefs.issuedCheckBase().ifBlank { prefs.msEndpoint() }
            val replies = ApiClient.supportList(check, prefs.msDeviceId, prefs.issuedLicenseId)
            runOnUiThread {
                if (SupportInbox.applyReplies(prefs, replies)) renderHistory()
            }
        }
    }

    /**
     * Rebuilds every row from scratch in stored order, which puts the newest first. The
     * empty-state view is shown only when there are no tickets.
     */
    internal fun renderHistory() {
        val box = binding.historyBox
        box.removeAllViews()
        val items = SupportInbox.load(prefs)
        if (items.isEmpty()) {
            binding.historyEmpty.visibility = android.view.View.VISIBLE
            return
        }
        binding.historyEmpty.visibility = android.view.View.GONE
        for (t in items) {
            val row = TextView(this).apply {
                textSize = 13f
                setPadding(0, 12, 0, 12)
                text = formatTicketRow(t)
                setOnClickListener { showTicket(t) }
            }
            box.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Line breaks are collapsed into single spaces. Without a reply, the row is one line, such as
     * "05.03 14:07 · text". With a reply, the row has three lines. The reply appears inline only
     * if its collapsed form is at most 48 characters and the original has no '\n'. For example, a
     * 30-character one-line reply is shown in full, while a 60-character reply shows the "view
     * reply" string instead.
     */
    private fun formatTicketRow(t: SupportTicket): String {
        val ts = fmt.format(Date(t.createdAt))
        val q = t.message.replace(Regex("[\\r\\n]+"), " ").trim()
        if (t.reply.isBlank()) {
            return "$ts · ${q}"
        }
        val a = t.reply.replace(Regex("[\\r\\n]+"), " ").trim()
        val short = a.length <= 48 && !t.reply.contains('\n')
        return buildString {
            append(ts)
            append("\n")
            append(getString(R.string.support_you))
            append(": ")
            append(q)
            append("\n")
            append(getString(R.string.support_staff))
            append(": ")
            if (short) append(a) else append(getString(R.string.support_view_reply))
        }
    }

    /**
     * The dialog shows the full message and reply with their original line breaks. The ticket is
     * marked read only when OK is pressed, and only if it has an unread reply; the list is then
     * redrawn.
     */
    private fun showTicket(t: SupportTicket) {
        val body = buildString {
            append(t.message)
            if (t.reply.isNotBlank()) {
                append("\n\nОтвет:\n")
                append(t.reply)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.support_title))
            .setMessage(body)
            .setPositiveButton("OK") { _, _ ->
                if (t.reply.isNotBlank() && !t.read) {
                    SupportInbox.markRead(prefs, t.id)
                    renderHistory()
                }
            }
            .show()
    }

    companion object {
        /**
         * Intent extra key that onCreate reads to open a ticket directly.
         */
        const val EXTRA_OPEN_ID = "open_ticket_id"
    }
}
