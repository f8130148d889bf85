/*
 * Drives SupportActivity against a local StubApi server. Sending with an empty contact must be
 * refused, while a full send must store the ticket on the server, record its id in SupportInbox
 * and add one history row. A staff reply is written into support/<id>.reply.txt, after which the
 * next opened activity must show it in the history and open it by id through EXTRA_OPEN_ID.
 * Confirming the reply must clear the unread mark. The server names tickets by count, T1, T2 and
 * so on, so each test's fresh folder makes its first ticket T1.
 */
package ru.valtavel.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.valtavel.app.StubApi.Companion.waitUntil

@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {

    private val stub = StubApi()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @After
    fun stop() = stub.server.stop()

    private fun open(intent: Intent = Intent(app, SupportActivity::class.java)) =
        Robolectric.buildActivity(SupportActivity::class.java, intent).setup().get()

    /**
     * Toasts are reset first, so the wait ends on the toast from this send; a refusal and a
     * success both report through a toast.
     */
    private fun send(a: SupportActivity, contact: String, message: String) {
        ShadowToast.reset()
        a.binding.contactInput.setText(contact)
        a.binding.messageInput.setText(message)
        a.binding.btnSendSupport.performClick()
        waitUntil("toast") { ShadowToast.getLatestToast() != null }
    }

    @Test
    fun sendKeepsTheTicketAndRefusesEmptyFields() {
        val a = open()
        // An empty contact with a filled message must be refused with the toast asserted below.
        send(a, "", "Не сканирует")
        assertEquals("Укажите контакт и сообщение", ShadowToast.getTextOfLatestToast())
        send(a, "+7 900 000-00-00", "Не сканирует")
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast())
        assertTrue(File(stub.dir, "support/T1.json").readText().contains("Не сканирует"))
        // The id the server gave the ticket is kept in prefs through SupportInbox, and the history
        // shows exactly one row for it.
        assertEquals("T1", SupportInbox.load(prefs).single().id)
        assertEquals(1, a.binding.historyBox.childCount)
    }

    @Test
    fun staffReplyShowsInHistoryAndOpensById() {
        // The stub lists a ticket only when its android_id or license_id matches the request, so
        // ANDROID_ID is fixed before the ticket is sent, letting the later list request match it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        send(open(), "mail@example.org", "Где ответ?")
        // On the server a ticket counts as answered once its reply file exists, and support_list
        // keeps returning it until a T1.acked file appears.
        File(stub.dir, "support/T1.reply.txt").writeText("Ответили")
        val a = open()
        // The reply reaches the app through a network call from the activity just opened, so the
        // test waits until SupportInbox reports an unread ticket before reading the row.
        waitUntil("reply") { SupportInbox.unread(prefs) != null }
        val row = (a.binding.historyBox.getChildAt(0) as TextView).text.toString()
        assertTrue(row, row.endsWith("Поддержка: Ответили"))

        open(Intent(app, SupportActivity::class.java).putExtra(SupportActivity.EXTRA_OPEN_ID, "T1"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("Где ответ?\n\nОтвет:\nОтветили", text)
        // The positive button must clear the unread mark; idle() lets that handling finish before
        // SupportInbox is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(SupportInbox.unread(prefs))
    }
}
