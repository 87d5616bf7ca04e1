package com.obnolio.niptoapp.widget

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The widget's HTTP client.
 *
 * It tells apart "the server refused it" from "we never got an answer", so a failed POST is never allowed to look
 * like an accepted one.
 *
 * No base URL is hardcoded; both it and the token are re-read on every call, and when either is missing this
 * returns null without touching the network.
 */
object WidgetApi {
    /** The payload schema version sent to the backend. */
    private const val VERSION = "3"

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /** The backend's verdict on one POST. */
    enum class Done {
        SAVED, // the server took the entry
        REFUSED, // the server is alive and rejected it
        FAILED, // 5xx, timeout, no network: no verdict either way, just retry later
    }

    class DoneResult(val done: Done, val body: String? = null)
    private class Response(val code: Int, val body: String?)

    /** The current contract straight from the server, or null when the attempt failed for any reason. */
    suspend fun fetchTodos(context: Context): String? {
        val response = request(context, "/api/widget/todos?v=$VERSION", "GET", null) ?: return null
        // Anything but a contract we can read is treated exactly like a failed request.
        if (response.code != 200) return null
        val body = response.body ?: return null
        /**
         * Parsing only validates the body. The raw text is returned, so what gets stored matches
         * the server byte for byte.
         */
        return body.takeIf { WidgetPayload.parse(it) != null }
    }

    /** Posts one Done entry and returns the backend's verdict on it. */
    suspend fun postDone(context: Context, entry: PendingDone): DoneResult {
        val payload = JSONObject()
            .put("taskUid", entry.task.taskUid)
            .put("reminderUid", entry.task.reminderUid)
            .put("requestId", entry.requestId)
            .toString()
        val response = request(context, "/api/widget/done?v=$VERSION", "POST", payload)
            ?: return DoneResult(Done.FAILED)
        val code = response.code
        return when {
            // Only SAVED carries a body, since bodies of other codes are never read.
            code in 200..299 -> DoneResult(Done.SAVED, response.body)
            // 4xx are real verdicts, except auth failures and 408/429, which ask to try again later.
            code in 400..499 && code !in listOf(401, 403, 408, 429) -> DoneResult(Done.REFUSED)
            else -> DoneResult(Done.FAILED)
        }
    }

    /**
     * One authorized request; null when the URL or token is missing, when we never reached the server or the
     * socket died mid-flight.
     */
    private suspend fun request(context: Context, path: String, method: String, body: String?): Response? =
        withContext(Dispatchers.IO) {
            val apiUrl = WidgetStore.apiUrl(context)
            val token = WidgetStore.authToken(context)
            if (apiUrl.isEmpty() || token.isEmpty()) return@withContext null
            // Any exception, from a malformed URL to a timeout, ends as null, so callers report
            // FAILED rather than REFUSED.
            runCatching {
                val connection = URL(apiUrl + path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("X-Obnolio-Widget", VERSION)
                    if (body != null) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                    val code = connection.responseCode
                    // Only 2xx bodies are read, because HttpURLConnection throws on inputStream
                    // for error codes, which would turn a real 4xx verdict into null and so into
                    // FAILED.
                    val text = if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
                    Response(code, text)
                } finally {
                    // Runs even when writing or reading throws, so every call releases its
                    // connection.
                    connection.disconnect()
                }
            }.getOrNull()
        }
}
