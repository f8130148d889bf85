/*
 * Sends the scanner app's requests to a remote HTTP server and turns each JSON reply into a small
 * result object. Write and ping calls return Result, task calls return Assignment, the license
 * check returns LicenseStatus and the support inbox returns a list of SupportReply. Every call
 * opens its own HttpURLConnection, reads the body from the input or error stream depending on the
 * status, and disconnects in a finally block, so calls share no connection state. Most write
 * actions go through postJson, which can add Basic Auth and an X-Device-Id header. The two task
 * calls share parseAssignmentItems, stringList and parseDocType to normalise items. Network and
 * parse failures come back inside the result object, but building the URL and opening the
 * connection happen before each try block, so exceptions from those steps reach the caller.
 */
package ru.valtavel.app

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * HTTP‑клиент к серверному API (api.php?action=...).
 */
object ApiClient {

    /**
     * Outcome of a write or a ping: ok marks success and message is text for the user. path is
     * filled only by a successful postJson reply, from path, ticket_id or a further key, and is
     * null when all of them are blank.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val path: String? = null,
    )

    /**
     * POST action=save_scan с Basic Auth.
     */
    fun saveScan(
        serverUrl: String,
        login: String,
        password: String,
        demandNo: String,
        data: String,
    ): Result {
        /**
         * Only surrounding whitespace is removed, and the base is joined to the action path as is.
         */
        val base = serverUrl.trim()
        if (base.isEmpty()) {
            return Result(false, "Не задан URL сервера")
        }
        /**
         * Checks run in order (URL, data, login), and the first one that fails returns before any
         * network access.
         */
        if (data.isBlank()) return Result(false, "Нет данных для отправки")
        if (login.isBlank()) return Result(false, "")

        /**
         * demandNo is not checked and is sent unchanged, even when blank.
         */
        val url = URL("$base/api.php?action=save_scan")
        val json = JSONObject()
            .put("data", data)
            .put("demand_no", demandNo)
            .toString()
        /**
         * Basic Auth is added because requireAuth keeps its default of true.
         */
        return postJson(url, json, login, password)
    }

    /**
     * A task as shown to the user. The top-level product, remain, total and cell repeat the active
     * item, which is the first item with remain above 0, or else the first item. networkError
     * separates transport, HTTP and parse failures from a server that answered but had no task.
     * docType is always either "demand" or "supply".
     */
    data class Assignment(
        val ok: Boolean,
        val message: String,
        val product: String = "",
        val remain: Int = 0,
        val total: Int = 0,
        val cell: String = "",
        val demandId: String = "",
        val demandNo: String = "",
        val docType: String = "demand",
        val queueIndex: Int = 0,
        val queueLen: Int = 0,
        val networkError: Boolean = false,
        val items: List<AssignmentItem> = emptyList(),
    )

    /**
     * One line of a task. scanned is either sent by the server or derived as total minus remain.
     * gtins holds the gtins array, or the single gtin when that array yields nothing.
     */
    data class AssignmentItem(
        val name: String,
        val remain: Int,
        val total: Int,
        val scanned: Int,
        val cell: String,
        val gtin: String,
        val article: String = "",
        val code: String = "",
        val positionId: String = "",
        val productId: String = "",
        val barcodes: List<String> = emptyList(),
        val gtins: List<String> = emptyList(),
    )

    /** Статус лицензии через действие `license_status`. */
    data class LicenseStatus(
        val ok: Boolean,
        val networkError: Boolean = false,
        val revoked: Boolean = false,
        val deviceMismatch: Boolean = false,
        val pro: Boolean? = null,
        val msTier: Int = -1,
        val expMs: Long = 0,
        val message: String = "",
        val company: String = "",
    )

    /**
     * POST action=license_status — подтверждение серверной лицензии.
     * body: license_id, android_id, install_id, app, versionCode
     */
    fun licenseStatus(
        base: String,
        licenseId: String,
        androidId: String,
        installId: String,
    ): LicenseStatus {
        /**
         * Missing settings return a plain failure with networkError false, so a caller can tell
         * them apart from connection trouble.
         */
        val origin = base.trim()
        if (origin.isEmpty() || licenseId.isBlank()) {
            return LicenseStatus(false)
        }
        val url = URL("$origin/api.php?action=license_status")
        val body = JSONObject()
            .put("license_id", licenseId)
            .put("android_id", androidId)
            .put("install_id", installId)
            .put("app", "")
            .put("versionCode", 14)
            .toString()
        /**
         * Redirects are not followed. A 3xx answer therefore falls into the non-2xx branch below
         * and is reported as a network error with its code.
         */
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Device-Id", androidId)
        }
        return try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request and waits for the status line.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            // errorStream can be null for a non-2xx answer; the text then becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Every non-2xx status, including 4xx, is treated as a network error, for example
            // message "HTTP 403".
            if (code !in 200..299) {
                return LicenseStatus(ok = false, networkError = true, message = "HTTP $code")
            }
            // A 2xx body that is not a JSON object also counts as a network error. The return
            // inside catch leaves the function, and finally still disconnects.
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                return LicenseStatus(ok = false, networkError = true)
            }
            // A mismatch is reported when the flag is true or when the error text contains
            // "device" in any case, so an error such as "Device_limit" also counts.
            val mismatch = json.optBoolean("device_mismatch", false) ||
                json.optString("error").contains("device", ignoreCase = true)
            // Unlike the mismatch test, the error text must equal "revoked" exactly, ignoring
            // case.
            val revoked = json.optBoolean("revoked", false) ||
                json.optString("error").equals("revoked", ignoreCase = true)
            // exp is 0 when absent and is passed to LicenseVerifier.expMillis as read.
            val exp = json.optLong("exp", 0)
            // company falls back to account_name when the company field is blank or missing.
            LicenseStatus(
                ok = json.optBoolean("", false),
                revoked = revoked,
                deviceMismatch = mismatch,
                pro = if (json.has("")) LicenseVerifier.flag(json, "") else null,
                msTier = if (json.has("")) LicenseVerifier.intVal(json, "") else -1,
                expMs = LicenseVerifier.expMillis(exp),
                message = json.optString("message"),
                company = json.optString("company").ifBlank { json.optString("account_name") },
            )
        } catch (e: Exception) {
            // Any exception while writing or reading, such as a timeout after 15 seconds, becomes
            // a network error.
            LicenseStatus(ok = false, networkError = true, message = "нет сети")
        } finally {
            // Runs on every path, including the early returns inside the try block.
            conn.disconnect()
        }
    }

    /**
     * GET action=ms_assignment — текущее задание для устройства.
     */
    fun msAssignment(msBase: String, deviceId: String, licenseId: String = ""): Assignment {
        // Fetches the device's current task. The same preconditions are repeated in
        // msAssignmentNav.
        val base = msBase.trim()
        if (base.isEmpty()) {
            return Assignment(false, "МойСклад: не задан адрес ЛК")
        }
        if (deviceId.isBlank()) {
            return Assignment(false, "МойСклад: нет ID устройства")
        }
        // Both ids go into the query string, so they are URL-encoded; for example "a b" becomes
        // "a+b".
        val dev = URLEncoder.encode(deviceId, "UTF-8")
        val lic = URLEncoder.encode(licenseId, "UTF-8")
        // license_id is appended only when a non-blank license id was given.
        val url = URL("$base/api.php?action=ms_assignment&device_id=$dev${if (licenseId.isNotBlank()) "&license_id=$lic" else ""}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            // The header carries the raw, unencoded device id.
            setRequestProperty("X-Device-Id", deviceId)
        }
        return try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The message keeps at most the first 120 characters of the body so server error pages
            // stay short.
            if (code !in 200..299) {
                return Assignment(
                    ok = false,
                    message = "Задание: HTTP $code ${text.take(120)}",
                    networkError = true,
                )
            }
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                return Assignment(
                    false,
                    "Задание: не JSON",
                    networkError = true,
                )
            }
            // The server answered but reported no task, so this is not a network error. The text
            // falls back from error to message to a default. docType and the queue position are
            // still returned so the queue state can be shown.
            if (!json.optBoolean("", false)) {
                val err = json.optString("error").ifBlank { json.optString("message") }
                    .ifBlank { "Нет текущего задания" }
                return Assignment(
                    false,
                    err,
                    docType = parseDocType(json),
                    queueIndex = json.optInt("queue_index", 0),
                    queueLen = json.optInt("queue_len", 0),
                )
            }
            // Declared var because a flat single-product reply replaces the empty list below.
            var itemsArr = parseAssignmentItems(json.optJSONArray("items"))
            val productName = json.optString("product").ifBlank { json.optString("name") }
            // remain is preferred and left is the fallback; optInt returns the fallback when the
            // key is missing or not numeric.
            val remainTop = json.optInt("remain", json.optInt("left", 0))
            val totalTop = json.optInt("total", json.optInt("qty", 0))
            val cellTop = json.optString("cell").ifBlank { json.optString("slot") }
            // The flat form is used only when there are no items and at least one of name, remain
            // or total is present. For example, {"product":"X","total":10,"remain":4} becomes one
            // item with scanned 6.
            if (itemsArr.isEmpty() && (productName.isNotBlank() || remainTop > 0 || totalTop > 0)) {
                // coerceAtLeast keeps scanned at 0 when remain exceeds total, for example total 5
                // and remain 7.
                val scannedFromTotals =
                    if (totalTop > 0) (totalTop - remainTop).coerceAtLeast(0) else 0
                itemsArr = listOf(
                    AssignmentItem(
                        name = productName.ifBlank { "" },
                        remain = remainTop,
                        total = totalTop,
                        scanned = scannedFromTotals,
                        cell = cellTop,
                        gtin = json.optString("gtin"),
                        article = json.optString("article").ifBlank { json.optString("code") },
                    ),
                )
            }
            // Picks the first item still to scan; when every item is done it picks the first item,
            // and it is null only for an empty list.
            val active = itemsArr.firstOrNull { it.remain > 0 } ?: itemsArr.firstOrNull()
            // When there is no active item, the top-level remain, total and cell from the reply
            // are used instead.
            Assignment(
                ok = true,
                message = json.optString("message").ifBlank { "" },
                product = when {
                    active != null -> active.name.ifBlank { "" }
                    productName.isNotBlank() -> productName
                    else -> ""
                },
                remain = active?.remain ?: remainTop,
                total = active?.total ?: totalTop,
                cell = active?.cell ?: cellTop,
                demandId = json.optString("demand_id"),
                demandNo = json.optString("demand_no"),
                docType = parseDocType(json),
                queueIndex = json.optInt("queue_index", 0),
                queueLen = json.optInt("queue_len", 1).coerceAtLeast(1),
                items = itemsArr,
            )
        } catch (e: Exception) {
            // Exceptions while reading or building the result are reported as a network error,
            // with the exception message or, if that is null, its text form.
            Assignment(
                ok = false,
                message = e.message ?: e.toString(),
                networkError = true,
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Null or empty arrays give an empty list, which lets callers fall back to the flat reply
     * form. Entries that are not objects are skipped, so the result can be shorter than the array.
     * Each field has a fallback key: name/product, remain/left, total/qty and cell/slot.
     */
    private fun parseAssignmentItems(arr: JSONArray?): List<AssignmentItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = ArrayList<AssignmentItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").ifBlank { o.optString("product") }
            val remain = o.optInt("remain", o.optInt("left", 0))
            val total = o.optInt("total", o.optInt("qty", 0))
            // A server-sent scanned value wins. Otherwise, for total 12 and remain 5, scanned is
            // 7; when total is 0, scanned is 0 whatever remain is.
            val scanned = o.optInt("scanned", if (total > 0) (total - remain).coerceAtLeast(0) else 0)
            val cell = o.optString("cell").ifBlank { o.optString("slot") }
            val gtin = o.optString("gtin")
            // The gtins array takes precedence. The single gtin is used only when that array
            // yields no non-empty entries.
            val gtinList = stringList(o.optJSONArray("gtins")).ifEmpty {
                if (gtin.isNotBlank()) listOf(gtin) else emptyList()
            }
            out.add(
                AssignmentItem(
                    name = name,
                    remain = remain,
                    total = total,
                    scanned = scanned,
                    cell = cell,
                    gtin = gtin,
                    article = o.optString("article"),
                    code = o.optString("code"),
                    positionId = o.optString("position_id"),
                    productId = o.optString("product_id"),
                    barcodes = stringList(o.optJSONArray("barcodes")),
                    gtins = gtinList,
                ),
            )
        }
        return out
    }

    /**
     * Reads doc_type, then type, trimmed and lower-cased with Locale.ROOT so the device language
     * cannot change the result. Only "supply" is kept; anything else, including an empty value,
     * maps to "demand". For example, " Supply " gives "supply".
     */
    private fun parseDocType(json: JSONObject): String {
        val raw = json.optString("doc_type").ifBlank { json.optString("type") }
            .trim()
            .lowercase(Locale.ROOT)
        return when (raw) {
            "supply" -> "supply"
            else -> "demand"
        }
    }

    /**
     * Elements are read with optString and trimmed, and empty results are dropped, so the list can
     * be shorter than the array.
     */
    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    /** Ответ поддержки из action=support_list. */
    data class SupportReply(
        val id: String,
        val reply: String,
        val replyAt: Long = 0,
        val message: String = "",
    )

    /**
     * POST action=support_list — ответы поддержки для устройства
     * (device_id в теле и заголовок X-Device-Id).
     */
    fun supportList(
        msBase: String,
        deviceId: String,
        licenseId: String,
    ): List<SupportReply> {
        /**
         * A trailing slash is removed here, and a blank base falls back to a built-in default
         * server address.
         */
        val base = msBase.trim().trimEnd('/').ifBlank { "https://support.example/valtavel" }
        /**
         * At least one identifier is needed; with both blank, no request is made.
         */
        if (deviceId.isBlank() && licenseId.isBlank()) return emptyList()
        val url = URL("$base/api.php?action=support_list")
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("license_id", licenseId)
            .put("android_id", deviceId)
            .put("app", "")
            .put("versionCode", BuildConfig.VERSION_CODE)
            .toString()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // The header is set only for a non-blank device id because the request may rely on the
            // license id alone.
            if (deviceId.isNotBlank()) setRequestProperty("X-Device-Id", deviceId)
        }
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Every failure here (non-2xx status, unknown action, a reply that is not ok, missing
            // tickets or a parse exception) gives an empty list, the same as having no replies.
            if (code !in 200..299) return emptyList()
            val json = JSONObject(text)
            // A server that does not know this action answers unknown_action, which is treated as
            // no replies.
            if (json.optString("error") == "unknown_action") return emptyList()
            if (!json.optBoolean("", false)) return emptyList()
            val arr = json.optJSONArray("tickets") ?: return emptyList()
            val out = ArrayList<SupportReply>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val reply = o.optString("reply").trim()
                // Tickets without reply text are skipped, so only answered tickets are returned.
                if (reply.isBlank()) continue
                out.add(
                    SupportReply(
                        id = o.optString("").ifBlank { o.optString("ticket_id") },
                        reply = reply,
                        replyAt = o.optLong("reply_at", 0),
                        message = o.optString("message"),
                    ),
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        } finally {
            conn.disconnect()
        }
    }

    /** POST action=support_ack — подтвердить показ ответов. */
    fun supportAck(
        msBase: String,
        deviceId: String,
        ticketIds: List<String>,
    ): Result {
        // Unlike supportList, the trailing slash is kept and no device or license check is made.
        val base = msBase.trim().ifBlank { "https://support.example/valtavel" }
        // An empty id list returns a failure without a request.
        if (ticketIds.isEmpty()) return Result(false, "")
        val url = URL("$base/api.php?action=support_ack")
        // Blank ids are dropped, so a list made only of blank ids still sends an empty array.
        val arr = JSONArray().apply { ticketIds.forEach { if (it.isNotBlank()) put(it) } }
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("android_id", deviceId)
            .put("ids", arr)
            .toString()
        // Sent without Basic Auth; the device header is added only when deviceId is not blank.
        return postJson(url, body, login = "", password = "", requireAuth = false, deviceId = deviceId)
    }

    /**
     * POST send.php — тикет в поддержку.
     * body: source, name, contact, message, website, device, version, license_id, android_id
     */
    fun supportSend(
        name: String,
        contact: String,
        message: String,
        device: String,
        version: String,
        licenseId: String,
        androidId: String,
    ): Result {
        // The address is fixed and does not come from the caller's settings.
        val url = URL("https://support.example/send.php")
        val body = JSONObject()
            .put("source", "")
            .put("name", name)
            .put("contact", contact)
            .put("message", message)
            .put("website", "")
            .put("device", device)
            .put("version", version)
            .put("license_id", licenseId)
            .put("android_id", androidId)
            .toString()
        // Sent without Basic Auth, with androidId as the device header.
        return postJson(url, body, login = "", password = "", requireAuth = false, deviceId = androidId)
    }

    /**
     * POST action=client_log — текст лога с устройства.
     */
    fun clientLog(
        msBase: String,
        deviceId: String,
        licenseId: String,
        text: String,
    ): Result {
        val base = msBase.trim()
        // No request is made when the base or the log text is blank; the device id is not checked.
        if (base.isEmpty() || text.isBlank()) return Result(false, "")
        val url = URL("$base/api.php?action=client_log")
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("text", text)
            .apply {
                // license_id is included only when it is not blank, the same as in msAssignmentNav
                // and msPush.
                if (licenseId.isNotBlank()) put("license_id", licenseId)
            }
            .toString()
        return postJson(url, body, login = "", password = "", requireAuth = false, deviceId = deviceId)
    }

    /** POST action=ms_job_error — сообщение об ошибке задачи МойСклад. */
    fun msJobError(
        msBase: String,
        deviceId: String,
        message: String,
    ): Result {
        val base = msBase.trim()
        // The base and the device id are both required before a request is made.
        if (base.isEmpty() || deviceId.isBlank()) return Result(false, "нет адреса")
        val url = URL("$base/api.php?action=ms_job_error")
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("message", message)
            .toString()
        return postJson(url, body, login = "", password = "", requireAuth = false, deviceId = deviceId)
    }

    /**
     * POST action=ms_assignment_nav — очередь и навигация.
     */
    fun msAssignmentNav(
        msBase: String,
        deviceId: String,
        op: String,
        licenseId: String = "",
    ): Assignment {
        // Moves through the task queue with the given op and returns the task the server then
        // reports.
        val base = msBase.trim()
        if (base.isEmpty()) return Assignment(false, "МойСклад: не задан адрес ЛК")
        if (deviceId.isBlank()) return Assignment(false, "МойСклад: нет ID устройства")
        val url = URL("$base/api.php?action=ms_assignment_nav")
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("", op)
            .apply {
                if (licenseId.isNotBlank()) put("license_id", licenseId)
            }
            .toString()
        // Builds its own connection instead of using postJson because the reply must become an
        // Assignment. The redirect setting is left at the HttpURLConnection default here.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Device-Id", deviceId)
        }
        return try {
            // The body is written before responseCode is read, because reading the code sends the
            // request.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                return Assignment(
                    false,
                    "Навигация: HTTP $code ${text.take(120)}",
                    networkError = true,
                )
            }
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                return Assignment(false, "Навигация: не JSON", networkError = true)
            }
            // unknown_action means the server lacks the queue feature, so a dedicated message is
            // returned and networkError stays false.
            if (json.optString("error") == "unknown_action") {
                return Assignment(
                    false,
                    "Сервер ещё без очереди заданий. Нужно обновить ЛК.",
                )
            }
            // Unlike msAssignment, this failure branch sets no docType, so it keeps the default
            // "demand".
            if (!json.optBoolean("", false)) {
                val err = json.optString("error").ifBlank { json.optString("message") }
                    .ifBlank { "Нет задания" }
                return Assignment(
                    false,
                    err,
                    queueIndex = json.optInt("queue_index", 0),
                    queueLen = json.optInt("queue_len", 0),
                )
            }
            // Success replies are normalised the same way as in msAssignment.
            msAssignmentFromJson(json)
        } catch (e: Exception) {
            Assignment(false, e.message ?: e.toString(), networkError = true)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Repeats the success path of msAssignment. Items are parsed, or a flat reply becomes one
     * item, and the active item fills the top-level fields. queueLen is raised to at least 1. For
     * example, items with remain 0 and 3 make the second item active.
     */
    private fun msAssignmentFromJson(json: JSONObject): Assignment {
        var itemsArr = parseAssignmentItems(json.optJSONArray("items"))
        val productName = json.optString("product").ifBlank { json.optString("name") }
        val remainTop = json.optInt("remain", json.optInt("left", 0))
        val totalTop = json.optInt("total", json.optInt("qty", 0))
        val cellTop = json.optString("cell").ifBlank { json.optString("slot") }
        if (itemsArr.isEmpty() && (productName.isNotBlank() || remainTop > 0 || totalTop > 0)) {
            val scannedFromTotals =
                if (totalTop > 0) (totalTop - remainTop).coerceAtLeast(0) else 0
            itemsArr = listOf(
                AssignmentItem(
                    name = productName.ifBlank { "" },
                    remain = remainTop,
                    total = totalTop,
                    scanned = scannedFromTotals,
                    cell = cellTop,
                    gtin = json.optString("gtin"),
                    article = json.optString("article").ifBlank { json.optString("code") },
                ),
            )
        }
        val active = itemsArr.firstOrNull { it.remain > 0 } ?: itemsArr.firstOrNull()
        return Assignment(
            ok = true,
            message = json.optString("message").ifBlank { "" },
            product = when {
                active != null -> active.name.ifBlank { "" }
                productName.isNotBlank() -> productName
                else -> ""
            },
            remain = active?.remain ?: remainTop,
            total = active?.total ?: totalTop,
            cell = active?.cell ?: cellTop,
            demandId = json.optString("demand_id"),
            demandNo = json.optString("demand_no"),
            docType = parseDocType(json),
            queueIndex = json.optInt("queue_index", 0),
            queueLen = json.optInt("queue_len", 1).coerceAtLeast(1),
            items = itemsArr,
        )
    }

    /**
     * POST action=ms_push.
     * mode=add или mode=remove в зависимости от [remove].
     */
    fun msPush(
        msBase: String,
        deviceId: String,
        demandNo: String,
        data: String,
        remove: Boolean,
        licenseId: String = "",
    ): Result {
        // Checks run in order (base, device id, data), and each failure returns a message without
        // a request.
        val base = msBase.trim()
        if (base.isEmpty()) {
            return Result(false, "МойСклад: не задан адрес ЛК")
        }
        if (deviceId.isBlank()) {
            return Result(false, "МойСклад: нет ID устройства")
        }
        if (data.isBlank()) {
            return Result(false, "Нет данных для отправки")
        }
        val url = URL("$base/api.php?action=ms_push")
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("demand_no", demandNo)
            .put("data", data)
            .put("mode", if (remove) "remove" else "add")
            .apply {
                if (licenseId.isNotBlank()) put("license_id", licenseId)
            }
            .toString()
        // Sent without Basic Auth; the device is identified by the X-Device-Id header.
        return postJson(url, body, login = "", password = "", requireAuth = false, deviceId = deviceId)
    }

    /** Проверка связи и логина. */
    fun ping(
        serverUrl: String,
        login: String,
        password: String,
    ): Result {
        // Checks the URL and the credentials by reading the scan list with Basic Auth.
        val base = serverUrl.trim()
        if (base.isEmpty()) return Result(false, "Не задан URL")
        if (login.isBlank()) return Result(false, "Не задан логин")
        val url = URL("$base/api.php?action=list_scans")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
        }
        // Auth is applied before the try block, while the request has not been sent yet.
        applyBasicAuth(conn, login, password)
        return try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            when {
                // Checked before the 2xx branch, so even a 200 page containing "Unauthorized" is
                // reported as a login failure.
                code == 401 || text.contains("Unauthorized", ignoreCase = true) ->
                    Result(
                        false,
                        "Неверный логин/пароль (401). Нужны те же, что для входа на ваш сайт.",
                    )
                code in 200..299 -> {
                    val json = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        null
                    }
                    // A 2xx body that is not JSON counts as success. A JSON body also succeeds
                    // unless its flag is explicitly false, because the default here is true,
                    // unlike the default false in postJson.
                    if (json == null || json.optBoolean("", true)) {
                        Result(true, "$base)")
                    } else {
                        Result(false, text.take(120))
                    }
                }
                else -> Result(false, "HTTP $code ${text.take(120)}")
            }
        } catch (e: Exception) {
            Result(false, e.message ?: e.toString())
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shared POST for write actions, with longer timeouts than the other requests (20 seconds to
     * connect and 30 seconds to read). Redirects are not followed, so a 3xx answer is returned as
     * a failure instead of being re-sent elsewhere.
     */
    private fun postJson(
        url: URL,
        body: String,
        login: String,
        password: String,
        requireAuth: Boolean = true,
        deviceId: String? = null,
    ): Result {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 30_000
            doOutput = true
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        // Basic Auth is added only when requested, and the device header only for a non-blank id.
        if (requireAuth) applyBasicAuth(conn, login, password)
        if (!deviceId.isNullOrBlank()) {
            conn.setRequestProperty("X-Device-Id", deviceId)
        }
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { out ->
                out.write(body)
            }
            val code = conn.responseCode
            // Checked before any body is read. The Location value follows the code directly in the
            // message.
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location") ?: ""
                return Result(
                    false,
                    "Редирект HTTP $code$loc. Укажите точный URL API, например https://site.ru/api/scan",
                )
            }
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            when {
                // Catches both a real 401 and an HTML page whose title starts with 401.
                code == 401 || text.contains("<title>401", ignoreCase = true) ->
                    Result(
                        false,
                        "Неавторизовано (401). Проверьте логин/пароль и URL (пример: https://site.ru/api/scan).",
                    )

                else -> {
                    val json = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        null
                    }
                    // Success needs a JSON object whose flag is true. The default is false, so
                    // JSON without the flag counts as failure.
                    if (json != null && json.optBoolean("", false)) {
                        val msg = json.optString("message").trim()
                        // The server message is used when present; otherwise the text names the
                        // saved path or file.
                        val pretty = msg.ifBlank {
                            "Сохранено: ${json.optString("path", json.optString("file", ""))}"
                        }
                        // Tries path, then ticket_id, then one more key; an all-blank result
                        // becomes null rather than an empty string.
                        val ticket = json.optString("path").ifBlank {
                            json.optString("ticket_id").ifBlank { json.optString("") }
                        }.ifBlank { null }

                        Result(true, pretty, ticket)
                    } else {
                        // Failure text is chosen in order: error, then message, then the HTTP code
                        // with up to 200 characters of body. A non-JSON body leaves json null, so
                        // for example an HTML 500 page gives "HTTP 500 <html>…".
                        val err = json?.optString("error").orEmpty()

                        if (err.isNotBlank()) {
                            Result(false, err)
                        } else {
                            val msg = json?.optString("message").orEmpty()
                            Result(false, msg.ifBlank { "HTTP $code ${text.take(200)}" })
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Write, read and parse errors become a failed Result carrying the exception text.
            Result(false, e.message ?: e.toString())
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Joins login and password with a colon, encodes them as UTF-8 and then Base64 with NO_WRAP so
     * the header value has no line break. For example, "u" and "p" give "Basic dTpw".
     */
    private fun applyBasicAuth(conn: HttpURLConnection, login: String, password: String) {
        val token = "$login:$password"
        val encoded = Base64.encodeToString(
            token.toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP,
        )
        conn.setRequestProperty("Authorization", "Basic $encoded")
    }
}
