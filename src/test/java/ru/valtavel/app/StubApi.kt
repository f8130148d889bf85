package ru.valtavel.app

import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubapi.StubServer
import stubapi.SupportHost

/** The stub of the maker's API on a free port, with the support host pointed at it. */
class StubApi {
    val dir: File = Files.createTempDirectory("stub-api").toFile()
    val server = StubServer(dir, LOGIN, PASSWORD).start(0)
    val url = "http://127.0.0.1:${server.port}"

    init {
        SupportHost.routeTo(server.port)
    }

    companion object {
        const val LOGIN = "demo"
        const val PASSWORD = "secret"

        /** Runs the main looper until [done] holds: the app's network calls end on other threads. */
        fun waitUntil(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}
