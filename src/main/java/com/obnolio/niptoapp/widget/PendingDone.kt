package com.obnolio.niptoapp.widget

import org.json.JSONObject

/**
 * A change typed but not yet acknowledged by the backend.
 *
 * A record with [SendState.SENT] means: a request carrying [requestId] has fired.
 * It does **not** mean it has landed; only [SendState.CONFIRMED] does.
 */
data class PendingDone(
    val task: WidgetTask,
    val at: Long,
    val requestId: String,
    val send: SendState,
    val sentAt: Long? = null,
    val confirmedAt: Double? = null,
    val activityId: String? = null,
) {
    val todoUid: String get() = task.uid
    val confirmed: Boolean get() = send == SendState.CONFIRMED

    /** A request went out recently and is presumed underway. */
    fun inFlight(nowMs: Long): Boolean {
        // Only a SENT record can be in flight, so an UNSENT one always needs a send.
        if (send != SendState.SENT) return false
        // With no sentAt recorded, the tap time stands in as the send time.
        val since = sentAt ?: at
        // Sent at 0, the record is still in flight at 19_999 and is resent from 20_000.
        return nowMs - since < RETRY_AFTER_MS
    }

    /** Nothing proves the backend has it — fire (again). */
    fun needsSend(nowMs: Long): Boolean = !confirmed && !inFlight(nowMs)

    /** Old enough to be dropped. */
    fun expired(nowMs: Long): Boolean =
        nowMs - at >= if (confirmed) INERT_LIFETIME_MS else SEND_LIFETIME_MS

    /**
     * Nulls are written as JSONObject.NULL so the keys survive and read back as null in from().
     */
    fun toJson(): JSONObject = JSONObject()
        .put("task", taskJson(task))
        .put("at", at)
        .put("requestId", requestId)
        .put("send", send.name)
        .put("sentAt", sentAt ?: JSONObject.NULL)
        .put("confirmedAt", confirmedAt ?: JSONObject.NULL)
        .put("activityId", activityId ?: JSONObject.NULL)

    /**
     * Lifetimes count from at: an unconfirmed tap expires after 3_600_000 ms and a confirmed one
     * after 86_400_000 ms.
     */
    companion object {
        /** How long a sent request is presumed in flight before it is resent. */
        const val RETRY_AFTER_MS: Long = 20_000

        /** Lifetime of a tap that has not been confirmed. */
        const val SEND_LIFETIME_MS: Long = 60L * 60_000

        /** A confirmed tap has nothing left to resend — this is pure housekeeping. */
        const val INERT_LIFETIME_MS: Long = 24L * 60L * 60_000

        // An unknown send name falls back to UNSENT, so the tap is resent rather than lost. A
        // missing task, at or requestId throws.
        fun from(o: JSONObject): PendingDone = PendingDone(
            task = WidgetPayload.taskFrom(o.getJSONObject("task")),
            at = o.getLong("at"),
            requestId = o.getString("requestId"),
            send = runCatching { SendState.valueOf(o.getString("send")) }
                .getOrDefault(SendState.UNSENT),
            sentAt = o.num("sentAt")?.toLong(),
            confirmedAt = o.num("confirmedAt"),
            activityId = o.str("activityId"),
        )

        private fun taskJson(task: WidgetTask) = JSONObject()
            .put("uid", task.uid)
            .put("name", task.name)
            .put("emoji", task.emoji)
            .put("value", task.value ?: JSONObject.NULL)
            .put("taskUid", task.taskUid)
            .put("reminderUid", task.reminderUid)
            .put("isLate", task.isLate)
    }
}
