package ru.valtavel.app

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubapi.StubServer

/**
 * Starts the app as its users start it: the stub of the maker's API (data folder -Dstub.data, or
 * a new one), then the launcher activity from the manifest. Codes given in -Dscan (comma
 * separated) are typed into the scanner field; the screen's state is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    private val dir = System.getProperty("stub.data")?.let { File(it) }
        ?: java.nio.file.Files.createTempDirectory("stub-api").toFile()
    private val stub = StubServer(dir, StubApi.LOGIN, StubApi.PASSWORD).start(0)

    @After
    fun stop() = stub.stop()

    @Test
    fun launcherStartsTheScanScreen() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java), intent,
        ).setup().get()
        val input = activity.requireViewById<TextView>(R.id.wedgeInput)
        System.getProperty("scan").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            input.text = it
            input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        fun text(id: Int) = activity.requireViewById<TextView>(id).text
        val panels = listOf(R.id.supportBanner, R.id.assignmentPanel, R.id.previewView, R.id.wedgeLayout,
            R.id.msOpsRow, R.id.adsBanner, R.id.adsPlaceholder)
            .filter { activity.requireViewById<View>(it).isShown }
            .map { activity.resources.getResourceEntryName(it) }
        println("stub API: http://127.0.0.1:${stub.port} (data in $dir)")
        println("title: ${activity.title}")
        println("mode: ${Prefs(activity).scanMode}")
        println("status: ${text(R.id.statusText)}")
        println("${text(R.id.countText)}\n${text(R.id.codesList)}")
        println("visible: ${panels.joinToString()}")
        assertEquals("ЧЗ Скан", activity.title.toString())
    }
}
