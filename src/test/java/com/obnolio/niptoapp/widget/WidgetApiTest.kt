/*
 * Checks WidgetApi's verdicts for sending a tap and its filter on fetched contracts, using an
 * in-process JDK HttpServer whose status and body each test sets, and checks that the JSON parsers
 * turn malformed text into empty values instead of throwing.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WidgetApiTest {
    private val context: Context = host()
    private var code = 200
    private var body = contract(task("a")).toString()
    /**
     * Port 0 lets the system pick a free port on the loopback address; the preferences are then
     * pointed at it.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every path answers with whatever code and body the test set last.
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * A SENT tap of task a, used for every send.
     */
    private val entry = PendingDone(payload(contract(task("a"))).tasks[0], 0, "req-1", SendState.SENT)

    /**
     * JUnit makes a new instance per test, so each test gets its own server and preferences.
     */
    init {
        WidgetStore.preferences(context).edit()
            .putString("widgetApiUrl", "http://127.0.0.1:${server.address.port}")
            .putString("widgetAuthToken", "token-1").commit()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun verdict(code: Int): WidgetApi.Done {
        this.code = code
        return runBlocking { WidgetApi.postDone(context, entry) }.done
    }

    @Test
    fun `a send is saved on 2xx, refused on a real 4xx, failed otherwise`() {
        assertEquals(WidgetApi.Done.SAVED, verdict(201))
        // A plain client error: the send is refused.
        assertEquals(listOf(WidgetApi.Done.REFUSED, WidgetApi.Done.REFUSED), listOf(400, 404).map(::verdict))
        // Auth, timeout, rate limit and server errors are not taken as refusal.
        assertEquals(List(5) { WidgetApi.Done.FAILED }, listOf(401, 403, 408, 429, 503).map(::verdict))
        // No server, and then no URL, both give FAILED instead of an exception.
        server.stop(0)
        assertEquals(WidgetApi.Done.FAILED, verdict(200))
        WidgetStore.preferences(context).edit().remove("widgetApiUrl").commit()
        assertEquals(WidgetApi.Done.FAILED, verdict(200))
    }

    @Test
    fun `only a readable contract with 200 is fetched`() {
        // The body comes back as the same text.
        assertEquals(body, runBlocking { WidgetApi.fetchTodos(context) })
        code = 204
        assertNull(runBlocking { WidgetApi.fetchTodos(context) })
        code = 200
        // Status 200, but tasks is not an array, so the contract is unreadable.
        body = "{\"tasks\": 3}"
        assertNull(runBlocking { WidgetApi.fetchTodos(context) })
    }

    @Test
    fun `broken stored and received text reads as empty, not as a crash`() {
        assertEquals(DoneReply(false, null), DoneReply.parse("{oops"))
        assertEquals(DoneReply(false, null), DoneReply.parse(null))
        // The string "true" is not the boolean the parser needs.
        assertEquals(DoneReply(false, null), DoneReply.parse("{\"alreadyDone\":\"true\"}"))
        assertEquals(DoneReply(true, "act"), DoneReply.parse("{\"alreadyDone\":true,\"activityId\":\"act\"}"))
        assertEquals(WidgetBlob(), WidgetBlob.parse("[]"))
        // One bad field empties the whole blob.
        assertEquals(WidgetBlob(), WidgetBlob.parse("{\"base\":null,\"fetchedAt\":\"soon\"}"))
        // An unreadable pending entry is skipped, the rest stays; an unknown send state is resent.
        val stored = JSONObject(WidgetBlob("{}", listOf(entry)).toJson())
        // Appends an entry with only at, then changes the first entry's send to an unknown name;
        // put returns the array, so getJSONObject(0) is the original entry.
        stored.getJSONArray("pending").put(JSONObject().put("at", 1)).getJSONObject(0).put("send", "LOST")
        val read = WidgetBlob.parse(stored.toString())
        assertEquals(listOf(entry.copy(send = SendState.UNSENT)), read.pending)
        // toJson and from round-trip an entry unchanged.
        assertEquals(entry, PendingDone.from(entry.toJson()))
    }
}
