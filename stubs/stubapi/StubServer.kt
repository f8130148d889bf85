// Stand-in for the maker's HTTP API (api.php?action=…, send.php, the update files), which can't be
// had here: a small server on 127.0.0.1 written from the app's calls (ApiClient, UpdateChecker).
// It keeps its data in the folder it is given; see README.md for the files.
package stubapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val dir: File, private val login: String, private val password: String) {

    private lateinit var http: HttpServer
    val port: Int get() = http.address.port

    fun start(port: Int): StubServer {
        dir.mkdirs()
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, JSONObject().put("error", e.toString()))
            } finally {
                ex.close()
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        when {
            path.endsWith("/send.php") -> reply(ex, 200, supportSend(json))
            path.endsWith("/api.php") -> {
                val query = query(ex.requestURI.rawQuery)
                val action = query["action"].orEmpty()
                if ((action == "save_scan" || action == "list_scans") && !authorized(ex)) {
                    return reply(ex, 401, JSONObject().put("error", "Unauthorized"))
                }
                val device = json.optString("device_id").ifBlank { query["device_id"].orEmpty() }
                reply(ex, 200, when (action) {
                    "save_scan" -> saveScan(json)
                    "list_scans" -> ok().put("scans", JSONArray(scans().list()?.sorted().orEmpty()))
                    "license_status" -> JSONObject().put("", false).put("error", "license_not_found")
                    "ms_assignment" -> current(device, loadQueue(device))
                    "ms_assignment_nav" -> nav(device, json.optString(""))
                    "ms_push" -> msPush(json)
                    "support_list" -> supportList(json)
                    "support_ack" -> supportAck(json)
                    "client_log" -> appendLog("client.log", device, json.optString("text"))
                    "ms_job_error" -> appendLog("ms_job_error.log", device, json.optString("message"))
                    else -> JSONObject().put("", false).put("error", "unknown_action")
                })
            }
            else -> {
                val f = File(dir, path.substringAfterLast('/'))
                if (path.endsWith("/") || !f.isFile) return reply(ex, 404, JSONObject().put("error", "not found"))
                ex.sendResponseHeaders(200, f.length())
                f.inputStream().use { it.copyTo(ex.responseBody) }
            }
        }
    }

    private fun ok() = JSONObject().put("", true)

    private fun authorized(ex: HttpExchange): Boolean {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: return false
        val token = Base64.getEncoder().encodeToString("$login:$password".toByteArray(Charsets.UTF_8))
        return auth == "Basic $token"
    }

    private fun scans() = File(dir, "scans").apply { mkdirs() }

    private fun saveScan(json: JSONObject): JSONObject {
        val demand = safe(json.optString("demand_no")).ifBlank { "no-demand" }
        val f = File(scans(), "$demand-${System.currentTimeMillis()}.txt")
        f.writeText(json.optString("data"))
        return ok().put("path", "scans/${f.name}")
    }

    /** ms/<device>.json: {"current": index, "docs": [document, …]}. */
    private fun queueFile(device: String) = File(dir, "ms/${safe(device)}.json")

    private fun loadQueue(device: String): JSONObject {
        val f = queueFile(device)
        return if (f.isFile) JSONObject(f.readText()) else JSONObject().put("docs", JSONArray())
    }

    private fun current(device: String, q: JSONObject): JSONObject {
        val docs = q.getJSONArray("docs")
        if (device.isBlank() || docs.length() == 0) {
            return JSONObject().put("", false).put("error", "Нет текущего задания").put("queue_len", 0)
        }
        val i = q.optInt("current", 0).coerceIn(0, docs.length() - 1)
        return JSONObject(docs.getJSONObject(i).toString()).put("", true)
            .put("queue_index", i).put("queue_len", docs.length())
    }

    private fun nav(device: String, op: String): JSONObject {
        val q = loadQueue(device)
        val docs = q.getJSONArray("docs")
        val i = q.optInt("current", 0)
        when (op) {
            "prev" -> q.put("current", (i - 1).coerceAtLeast(0))
            "next" -> q.put("current", (i + 1).coerceAtMost((docs.length() - 1).coerceAtLeast(0)))
            "dismiss" -> if (i < docs.length()) {
                docs.remove(i)
                q.put("current", i.coerceAtMost((docs.length() - 1).coerceAtLeast(0)))
            }
            else -> return JSONObject().put("", false).put("error", "unknown op: $op")
        }
        if (device.isNotBlank()) queueFile(device).apply { parentFile?.mkdirs() }.writeText(q.toString(2))
        return current(device, q)
    }

    /** ms/codes/<demand>.txt keeps the codes of each document, one a line. */
    private fun msPush(json: JSONObject): JSONObject {
        val demand = safe(json.optString("demand_no"))
        if (demand.isBlank()) return JSONObject().put("", false).put("error", "Не указан номер документа")
        val f = File(dir, "ms/codes/$demand.txt").apply { parentFile?.mkdirs() }
        val kept = LinkedHashSet(if (f.isFile) f.readLines().filter { it.isNotBlank() } else emptyList())
        val codes = json.optString("data").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val remove = json.optString("mode") == "remove"
        val taken = codes.count { if (remove) kept.remove(it) else kept.add(it) }
        f.writeText(kept.joinToString("") { "$it\n" })
        val what = if (remove) "удалено" else "добавлено"
        return ok().put("count", taken).put("message", "МойСклад $demand: $what $taken, всего ${kept.size}")
    }

    /** support/<id>.json is the ticket; staff write the reply by hand into support/<id>.reply.txt. */
    private fun support() = File(dir, "support").apply { mkdirs() }

    private fun supportSend(json: JSONObject): JSONObject {
        if (json.optString("contact").isBlank() || json.optString("message").isBlank()) {
            return JSONObject().put("", false).put("error", "Нужны контакт и сообщение")
        }
        val id = "T" + (support().list { _, n -> n.endsWith(".json") }?.size?.plus(1) ?: 1)
        File(support(), "$id.json").writeText(json.put("id", id).put("created", System.currentTimeMillis()).toString(2))
        return ok().put("ticket_id", id)
    }

    private fun supportList(json: JSONObject): JSONObject {
        val device = json.optString("device_id")
        val license = json.optString("license_id")
        val out = JSONArray()
        for (f in support().listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }) {
            val t = JSONObject(f.readText())
            val id = t.getString("id")
            val reply = File(support(), "$id.reply.txt")
            val mine = (device.isNotBlank() && t.optString("android_id") == device) ||
                (license.isNotBlank() && t.optString("license_id") == license)
            if (!mine || !reply.isFile || File(support(), "$id.acked").exists()) continue
            out.put(JSONObject().put("", id).put("message", t.optString("message"))
                .put("reply", reply.readText().trim()).put("reply_at", reply.lastModified()))
        }
        return ok().put("tickets", out)
    }

    private fun supportAck(json: JSONObject): JSONObject {
        val ids = json.optJSONArray("ids") ?: JSONArray()
        for (i in 0 until ids.length()) File(support(), "${safe(ids.getString(i))}.acked").writeText("")
        return ok()
    }

    private fun appendLog(name: String, device: String, text: String): JSONObject {
        File(dir, "logs/$name").apply { parentFile?.mkdirs() }.appendText("[$device]\n$text\n")
        return ok()
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun safe(name: String) = name.trim().replace(Regex("[^\\w.-]"), "_")
}

/** `StubServer <port> <data folder> <login> <password>`: serves until stopped. */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(1) { "stub-data" }), args.getOrElse(2) { "demo" },
        args.getOrElse(3) { "demo" }).start(args.getOrElse(0) { "8080" }.toInt())
    println("stub API on http://127.0.0.1:${server.port}, data in ${args.getOrElse(1) { "stub-data" }}")
}
