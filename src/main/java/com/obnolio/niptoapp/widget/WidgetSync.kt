package com.obnolio.niptoapp.widget

import kotlin.math.max

/**
 * # The widget sync sequence
 *
 * The widget shows [WidgetBlob.base] with all pending taps applied on top of it.
 *
 * ## 1. Tap (pure, instant)
 * [markDone] appends one entry (state SENT) and returns it. Nothing is sent at this point.
 *
 * ## 2. Send
 * [claimSends] marks every entry that needs the wire as SENT, stamped with the send time, and
 * hands those back to the caller.
 *
 * ## 3. Reply
 * [confirm] marks an entry CONFIRMED. [reject] removes it, [markUnsent] puts an unconfirmed one
 * back to UNSENT.
 *
 * ## 4. Fetch
 * [receive] absorbs a fetched payload. A payload that names a different user, or is not newer than
 * what we hold, is discarded. A confirmed tap is dropped once a payload generated [SETTLE_MS] after
 * its confirmation arrives.
 */
object WidgetSync {

    /**
     * After 300,000 ms since the last fetch, needsFetch asks again.
     */
    const val STALE_AFTER_MS: Long = 5 * 60 * 1000L

    /** How long after confirmation a settled tap is dropped by [receive]. */
    const val SETTLE_MS: Double = 10.0 * 60 * 1000.0

    /**
     * Below [AGE_SHOWN_AFTER_MS] the picture reads as fresh; below [AGE_STALE_AFTER_MS] its age is
     * given in minutes, above it in hours.
     */
    private const val AGE_SHOWN_AFTER_MS = 15 * 60 * 1000L
    /**
     * For example, an age of 30 minutes gives Minutes(30), and 90 minutes gives Hours(1).
     */
    private const val AGE_STALE_AFTER_MS = 60 * 60 * 1000L

    /** [needsFetch] holds off for this long after the last try. */
    const val RETRY_FETCH_AFTER_MS = 20_000L

    /** The displayed picture: the base with every pending tap applied in order. */
    fun display(blob: WidgetBlob): WidgetPayload? {
        val base = blob.base ?: return null
        // Taps are folded in list order, and each one first rolls the payload to its own moment,
        // so reordering pending changes the result.
        return blob.pending.fold(base) { p, d -> apply(d, p) }
    }

    /** The displayed picture as the widget renders it. */
    fun visible(blob: WidgetBlob): WidgetPayload? =
        display(blob)?.copy(forUid = null)

    // ── Applying taps ────────────────────────────────────────────────────────

    /** Whether the payload still lists the entry's task. */
    fun lists(payload: WidgetPayload, entry: PendingDone): Boolean =
        payload.tasks.any { it.uid == entry.todoUid }

    /**
     * Applies one tap: rolls the payload to the tap's moment and, if the task is still listed,
     * removes it, adds its value to the week score, the done list and the own race row, and
     * advances the streak.
     */
    fun apply(entry: PendingDone, payload: WidgetPayload): WidgetPayload {
        val rolled = WidgetLogic.rolled(payload, entry.at)
        // A task the payload no longer lists is already counted there, so the tap leaves the
        // rolled payload unchanged rather than counting it twice.
        if (!lists(rolled, entry)) return rolled

        val task = entry.task
        val entryValue = task.value ?: 0
        // The streak rises at most once a day. For example, n=4 and best=4 become n=5 and best=5;
        // when today is done or the streak is paused, it stays the same.
        val newStreak = rolled.streak?.let { s ->
            if (s.todayDone || s.paused) s
            else s.copy(n = s.n + 1, best = max(s.best, s.n + 1), todayDone = true)
        }
        val tap = DoneTask(
            uid = entry.activityId ?: entry.todoUid, taskUid = task.taskUid,
            name = task.name, emoji = task.emoji, value = entryValue,
        )

        // Removes every row sharing both reminderUid and taskUid, not only the tapped uid, then
        // re-ranks because the scores changed.
        return WidgetLogic.rank(rolled.copy(
            tasks = rolled.tasks.filterNot { it.reminderUid == task.reminderUid && it.taskUid == task.taskUid },
            weekScore = (rolled.weekScore ?: 0) + entryValue,
            streak = newStreak,
            doneToday = listOf(tap) + (rolled.doneToday ?: emptyList()),
            raceRows = rolled.raceRows?.map { if (it.me) it.copy(score = it.score + entryValue) else it },
        ))
    }

    // ── The tap ──────────────────────────────────────────────────────────────

    /** Returns the new blob and the entry to send (null = nothing to do). */
    fun markDone(blob: WidgetBlob, todoUid: String, nowMs: Long, requestId: String): Pair<WidgetBlob, PendingDone?> {
        if (blob.pending.any { it.todoUid == todoUid }) return blob to null
        val drawn = display(blob)
        val task = drawn?.tasks?.firstOrNull { it.uid == todoUid } ?: return blob to null
        // The entry starts as SENT with sentAt set to nowMs, so the caller sends it immediately.
        val entry = PendingDone(task, nowMs, requestId, send = SendState.SENT, sentAt = nowMs)
        return blob.copy(pending = blob.pending + entry) to entry
    }

    /** Absorbs a fetched payload and stores it as the new `raw`. */
    fun receive(blob: WidgetBlob, raw: String, nowMs: Long, uid: String?): Pair<WidgetBlob, Receipt> {
        // A payload that fails to parse leaves the blob unchanged and reports OLDER.
        val parsed = WidgetPayload.parse(raw) ?: return blob to Receipt.OLDER
        // When `forUid` is present it must match, or the task list is someone else's.
        if (uid != null && parsed.forUid != null && parsed.forUid != uid) return blob to Receipt.FOREIGN
        val have = blob.base?.generatedAt
        val incoming = parsed.generatedAt
        // An equal generatedAt is also refused. A payload is only refused when both sides carry a
        // generatedAt.
        if (have != null && incoming != null && incoming <= have) return blob to Receipt.OLDER
        // Without generatedAt, the local time stands in for the settle check.
        val moment = incoming ?: nowMs.toDouble()
        // A confirmed tap settled at least SETTLE_MS before this payload is removed here.
        return blob.copy(
            baseJson = raw, fetchedAt = nowMs,
            pending = blob.pending.filter {
                // Worked example: confirmedAt 1,000,000 and a payload generatedAt 1,600,000 differ
                // by 600,000, which equals SETTLE_MS, so the tap is dropped.
                !(it.confirmed && it.confirmedAt != null && (moment - it.confirmedAt) >= SETTLE_MS)
            },
        ) to Receipt.APPLIED
    }

    /** Marks the tap CONFIRMED and keeps the activity id from the reply. */
    fun confirm(blob: WidgetBlob, requestId: String, reply: DoneReply, generatedAt: Double?, nowMs: Long): WidgetBlob {
        return blob.copy(pending = blob.pending.map {
            // Prefers the reply's generatedAt so that receive compares it against payload
            // generatedAt values. Entries with other requestIds are unchanged.
            if (it.requestId == requestId) it.copy(send = SendState.CONFIRMED, confirmedAt = generatedAt ?: nowMs.toDouble(), activityId = reply.activityId)
            else it
        })
    }

    /** Removes the tap. */
    fun reject(blob: WidgetBlob, requestId: String): WidgetBlob =
        blob.copy(pending = blob.pending.filterNot { it.requestId == requestId })

    fun markUnsent(blob: WidgetBlob, requestId: String): WidgetBlob = blob.copy(
        pending = blob.pending.map {
            // Confirmed entries never go back to UNSENT.
            if (it.requestId == requestId && !it.confirmed) it.copy(send = SendState.UNSENT) else it
        })

    // ── Send ─────────────────────────────────────────────────────────────────

    fun claimSends(blob: WidgetBlob, nowMs: Long): Pair<WidgetBlob, List<PendingDone>> {
        val out = blob.pending.filter { it.needsSend(nowMs) }.map { it.copy(send = SendState.SENT, sentAt = nowMs) }
        val repl = out.associateBy { it.requestId }
        return blob.copy(pending = blob.pending.map { repl[it.requestId] ?: it }) to out
    }

    // ── Pruning ──────────────────────────────────────────────────────────────

    /** Drops expired taps, except confirmed ones the base snapshot still lists. */
    fun prune(blob: WidgetBlob, nowMs: Long): WidgetBlob {
        val base = blob.base
        return blob.copy(pending = blob.pending.filterNot { p ->
            when {
                !p.expired(nowMs) -> false
                // An expired confirmed tap stays while the base still lists its task, so the
                // widget keeps showing it done until a fetch drops the task.
                p.confirmed && base != null -> !lists(base, p)
                else -> true
            }
        })
    }

    // ── The staleness gate ───────────────────────────────────────────────────
    fun needsFetch(blob: WidgetBlob, nowMs: Long, invalidatedAt: Long?): Boolean {
        val t = blob.triedAt
        // A triedAt later than nowMs does not count as a recent try.
        val fresh = t != null && t <= nowMs && (nowMs - t) < RETRY_FETCH_AFTER_MS
        if (fresh) return false
        val base = blob.base ?: return true
        val last = blob.fetchedAt ?: return true
        // A fetchedAt later than nowMs also forces a fetch.
        if (nowMs - last >= STALE_AFTER_MS || last > nowMs) return true
        if (invalidatedAt != null && invalidatedAt > last) return true
        // A fetch is needed while the base still lists a tapped task and that tap is not in
        // flight.
        return blob.pending.any { lists(base, it) && !it.inFlight(nowMs) }
    }

    // ── Freshness ────────────────────────────────────────────────────────────
    /** How old the shown picture is; the header sentence is drawn from it. */
    fun freshness(blob: WidgetBlob, nowMs: Long): Freshness {
        val last = blob.fetchedAt
        // With no base or no fetch yet, the widget reads as Fresh.
        return if (blob.base == null || last == null) Freshness.Fresh else {
            val age = nowMs - last
            when {
                age < AGE_SHOWN_AFTER_MS -> Freshness.Fresh
                // Integer division floors the result, so an age of 47.5 minutes shows as 47.
                age < AGE_STALE_AFTER_MS -> Freshness.Minutes((age / 60_000).toInt())
                else -> Freshness.Hours((age / 3_600_000).toInt())
            }
        }
    }

}
