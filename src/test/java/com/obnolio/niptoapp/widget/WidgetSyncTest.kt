/*
 * Pure tests of WidgetSync on in-memory blobs with a fixed clock of 10,000,000 ms: marking a tap
 * done, receiving payloads, applying send replies, claiming sends, pruning, deciding when to fetch
 * and reading freshness.
 */
package com.obnolio.niptoapp.widget

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetSyncTest {
    private val now = 10_000_000L
    /**
     * Tasks a and b are each worth 10, week score 5, own row 5 behind Ana at 8.
     */
    private val day = contract(task("a", value = 10), task("b"), score = 5).race(5, "Ana" to 8)

    /**
     * Request ids follow the uid, as req-a and req-b.
     */
    private fun entry(uid: String, send: SendState, at: Long = now, sentAt: Long? = null, confirmedAt: Double? = null) =
        PendingDone(payload(day).tasks.first { it.uid == uid }, at, "req-$uid", send, sentAt, confirmedAt)

    @Test
    fun `a tap shows the task done at once and is sent once`() {
        // The returned entry is already SENT at now, so a tap is claimed for sending as it is
        // made.
        val (tapped, entry) = WidgetSync.markDone(blob(day), "a", now, "req-1")
        assertEquals(SendState.SENT, entry!!.send)
        assertEquals(now, entry.sentAt)
        val shown = WidgetSync.display(tapped)!!
        assertEquals(listOf("b"), shown.tasks.map { it.uid })
        // 5 plus a's 10.
        assertEquals(15, shown.weekScore)
        assertEquals(StreakPayload(3, 4, false, true), shown.streak)
        assertEquals("a", shown.doneToday!!.first().uid)
        assertEquals(15, shown.raceRows!!.single { it.me }.score)
        // Ranking reruns on the shown score: 15 against Ana's 8 leads by 7.
        assertEquals(HeroPayload("leadBy", 7, null, "Ana"), shown.hero)
        // A task already done, or a uid not among the tasks, gives no entry.
        assertNull(WidgetSync.markDone(tapped, "a", now, "req-2").second)
        assertNull(WidgetSync.markDone(blob(day), "gone", now, "req-3").second)
        // A second task the same day leaves the streak where it is.
        assertEquals(3, WidgetSync.display(WidgetSync.markDone(tapped, "b", now, "req-4").first)!!.streak!!.n)
    }

    @Test
    fun `receive refuses older and foreign payloads and drops settled taps`() {
        // day.put mutates the shared day, so every copy below also carries forUid u1.
        val held = blob(day.put("forUid", "u1")).copy(pending = listOf(
            entry("a", SendState.CONFIRMED, confirmedAt = 1_000.0),
            entry("b", SendState.CONFIRMED, confirmedAt = 1_000.0 + WidgetSync.SETTLE_MS),
        ))
        val older = JSONObject(day.toString()).put("generatedAt", 1_000.0).toString()
        // The same generatedAt as the held base counts as older, and the held blob comes back
        // unchanged.
        assertEquals(held to Receipt.OLDER, WidgetSync.receive(held, older, now, "u1"))
        val foreign = JSONObject(day.toString()).put("generatedAt", 9e9).put("forUid", "u2").toString()
        assertEquals(held to Receipt.FOREIGN, WidgetSync.receive(held, foreign, now, "u1"))
        // Unparsable text is reported as OLDER.
        assertEquals(Receipt.OLDER, WidgetSync.receive(held, "{broken", now, "u1").second)

        val newer = JSONObject(day.toString()).put("generatedAt", 1_000.0 + WidgetSync.SETTLE_MS).toString()
        val (applied, receipt) = WidgetSync.receive(held, newer, now, "u1")
        assertEquals(Receipt.APPLIED, receipt)
        assertEquals(newer, applied.baseJson)
        assertEquals(now, applied.fetchedAt)
        // a was confirmed SETTLE_MS before the new payload's generatedAt and is dropped; b,
        // confirmed at that very time, stays.
        assertEquals(listOf("b"), applied.pending.map { it.todoUid })
    }

    @Test
    fun `replies confirm, refuse or put a tap back to unsent`() {
        val held = blob(day).copy(pending = listOf(entry("a", SendState.SENT, sentAt = now), entry("b", SendState.SENT)))
        // 5,000.0 becomes confirmedAt and act-1 the activityId, while at and sentAt keep their
        // values.
        val confirmed = WidgetSync.confirm(held, "req-a", DoneReply(false, "act-1"), 5_000.0, now)
        assertEquals(PendingDone(held.pending[0].task, now, "req-a", SendState.CONFIRMED, now, 5_000.0, "act-1"), confirmed.pending[0])
        assertEquals(held.pending[1], confirmed.pending[1])
        // Without that value, confirmedAt falls back to now.
        assertEquals(now.toDouble(), WidgetSync.confirm(held, "req-a", DoneReply(false, null), null, now).pending[0].confirmedAt)
        // A confirmed tap never goes back to unsent; a sent one does.
        assertSame(confirmed.pending[0], WidgetSync.markUnsent(confirmed, "req-a").pending[0])
        assertEquals(SendState.UNSENT, WidgetSync.markUnsent(held, "req-b").pending[1].send)
        // reject removes the tap outright.
        assertEquals(listOf("b"), WidgetSync.reject(held, "req-a").pending.map { it.todoUid })
    }

    @Test
    fun `claimSends takes the unsent and the long-sent, not those in flight or confirmed`() {
        // a unsent, b sent 5 s ago, a late one sent exactly RETRY_AFTER_MS ago, and a confirmed
        // one.
        val held = blob(day).copy(pending = listOf(
            entry("a", SendState.UNSENT),
            entry("b", SendState.SENT, sentAt = now - 5_000),
            entry("a", SendState.SENT, sentAt = now - PendingDone.RETRY_AFTER_MS).copy(requestId = "req-late"),
            entry("b", SendState.CONFIRMED).copy(requestId = "req-done"),
        ))
        val (claimed, sends) = WidgetSync.claimSends(held, now)
        assertEquals(listOf("req-a", "req-late"), sends.map { it.requestId })
        assertTrue(sends.all { it.send == SendState.SENT && it.sentAt == now })
        // Claimed entries are replaced in place; order is kept.
        assertEquals(listOf(sends[0], held.pending[1], sends[1], held.pending[3]), claimed.pending)
    }

    @Test
    fun `prune drops expired taps but keeps a confirmed one the base still lists`() {
        // An unsent tap aged exactly SEND_LIFETIME_MS expires; the old confirmed one stays only
        // while the base lists a.
        val old = now - PendingDone.INERT_LIFETIME_MS
        val held = blob(day).copy(pending = listOf(
            entry("a", SendState.UNSENT, at = now - PendingDone.SEND_LIFETIME_MS),
            entry("a", SendState.CONFIRMED, at = old).copy(requestId = "listed"),
            entry("a", SendState.SENT, at = now - 1_000).copy(requestId = "fresh"),
        ))
        assertEquals(listOf("listed", "fresh"), WidgetSync.prune(held, now).pending.map { it.requestId })
        val gone = held.copy(baseJson = contract(task("b")).toString())
        // With a base listing only b, the old confirmed tap goes too.
        assertEquals(listOf("fresh"), WidgetSync.prune(gone, now).pending.map { it.requestId })
    }

    @Test
    fun `needsFetch asks when nothing is held, stale, invalidated or a tap is still listed`() {
        assertTrue(WidgetSync.needsFetch(WidgetBlob(), now, null))
        val fresh = blob(day, fetchedAt = now - 1_000)
        assertFalse(WidgetSync.needsFetch(fresh, now, null))
        assertTrue(WidgetSync.needsFetch(blob(day, fetchedAt = now - WidgetSync.STALE_AFTER_MS), now, null))
        // An invalidation 500 ms ago came after the fetch 1,000 ms ago, so it forces a fetch; one
        // 2,000 ms ago came before the fetch and does not.
        assertTrue(WidgetSync.needsFetch(fresh, now, now - 500))
        assertFalse(WidgetSync.needsFetch(fresh, now, now - 2_000))
        // An unsent tap asks for a fetch; one sent just now does not.
        assertTrue(WidgetSync.needsFetch(fresh.copy(pending = listOf(entry("a", SendState.UNSENT))), now, null))
        assertFalse(WidgetSync.needsFetch(fresh.copy(pending = listOf(entry("a", SendState.SENT, sentAt = now))), now, null))
        // A recent try holds off even with nothing held.
        assertFalse(WidgetSync.needsFetch(WidgetBlob(triedAt = now - 1_000), now, null))
        assertTrue(WidgetSync.needsFetch(WidgetBlob(triedAt = now - WidgetSync.RETRY_FETCH_AFTER_MS), now, null))
    }

    @Test
    fun `freshness reads fresh, then minutes, then stale hours`() {
        fun age(minutes: Long) = WidgetSync.freshness(blob(day, fetchedAt = now - minutes * 60_000), now)
        // 14 minutes still read Fresh; 90 minutes floor to one hour and count as stale.
        assertEquals(Freshness.Fresh, age(14))
        assertEquals(Freshness.Minutes(30), age(30))
        assertEquals(Freshness.Hours(1), age(90))
        assertTrue(age(90).stale)
        // A fetchedAt of 0 reads as Fresh, not as an age measured from zero.
        assertEquals(Freshness.Fresh, WidgetSync.freshness(WidgetBlob(fetchedAt = 0), now))
    }
}
