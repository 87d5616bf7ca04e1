// Stand-in for the app's widget backend, which can't be had here: one user's day on the JDK's own HTTP
// server, bound to 127.0.0.1. Its caller hands it the day as a v3 contract (the JSON WidgetPayload.parse
// reads) and the token it accepts. GET /api/widget/todos?v=3 answers the current contract, stamped newer
// each time; POST /api/widget/done?v=3 ticks a listed task off and answers the updated contract. Premium
// is an entitlement: isPremium is false unless its caller sets [premium].
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class WidgetBackend(contract: String, private val token: String) {
    private val day = JSONObject(contract)
    private val activities = mutableMapOf<String, String>()
    private var stamp = 0.0
    private var server: HttpServer? = null

    /** The user's premium entitlement. */
    @Volatile
    var premium = false

    /** Starts listening on 127.0.0.1:[port] (0 for any free port); returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/widget/todos") { serve(it) { todos() } }
        http.createContext("/api/widget/done") { serve(it) { done(JSONObject(it.requestBody.readBytes().decodeToString())) } }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange, answer: () -> Pair<Int, JSONObject?>) {
        val (code, body) = synchronized(this) {
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") 401 to null else answer()
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun todos(): Pair<Int, JSONObject> = 200 to current()

    /** The contract as it stands now, with a newer generatedAt than any before it. */
    private fun current(): JSONObject {
        stamp = maxOf(stamp + 1, System.currentTimeMillis().toDouble())
        return JSONObject(day.toString()).put("v", 3).put("generatedAt", stamp).put("isPremium", premium)
    }

    private fun done(request: JSONObject): Pair<Int, JSONObject?> {
        val requestId = request.getString("requestId")
        activities[requestId]?.let { return 200 to reply(true, it) }
        val tasks = day.getJSONArray("tasks")
        val index = (0 until tasks.length()).firstOrNull {
            val task = tasks.getJSONObject(it)
            task.getString("taskUid") == request.getString("taskUid") &&
                task.getString("reminderUid") == request.getString("reminderUid")
        } ?: return 404 to null
        val task = tasks.getJSONObject(index)
        tasks.remove(index)
        val value = task.optInt("value")
        val activityId = UUID.randomUUID().toString()
        activities[requestId] = activityId
        day.put("weekScore", day.optInt("weekScore") + value)
        day.optJSONObject("race")?.optJSONArray("rows")?.let { rows ->
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                if (row.optBoolean("me")) row.put("score", row.optInt("score") + value)
            }
        }
        val doneTask = JSONObject().put("uid", activityId).put("taskUid", task.getString("taskUid"))
            .put("name", task.optString("name")).put("emoji", task.optString("emoji")).put("value", value)
        val done = day.optJSONArray("doneToday") ?: JSONArray()
        day.put("doneToday", JSONArray().put(doneTask).also { list -> for (i in 0 until done.length()) list.put(done.get(i)) })
        day.optJSONObject("streak")?.let { streak ->
            if (!streak.optBoolean("todayDone")) {
                val n = streak.optInt("n") + 1
                streak.put("n", n).put("best", maxOf(n, streak.optInt("best"))).put("todayDone", true)
            }
        }
        return 200 to reply(false, activityId)
    }

    private fun reply(alreadyDone: Boolean, activityId: String) =
        current().put("alreadyDone", alreadyDone).put("activityId", activityId)
}
