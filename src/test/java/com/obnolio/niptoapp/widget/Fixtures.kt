/*
 * Builders for backend JSON so tests state only what they vary; contract fixes the rest (tier
 * novice, streak 2 with best 4 and today not done, day index 2, week boundary four days after
 * nextAt), and race appends the own row last, after the others.
 */
package com.obnolio.niptoapp.widget

import org.json.JSONArray
import org.json.JSONObject

/** One open task of a contract; its taskUid and reminderUid derive from [uid]. */
fun task(uid: String, value: Int = 10, name: String = "Task $uid"): JSONObject = JSONObject()
    .put("uid", uid).put("name", name).put("emoji", "🌱").put("value", value)
    .put("taskUid", "task-$uid").put("reminderUid", "rem-$uid")

/** A v3 contract: the tasks, a week score, a streak, and the day boundaries in epoch seconds. */
fun contract(
    vararg tasks: JSONObject,
    score: Int = 0,
    premium: Boolean = true,
    generatedAt: Double = 1_000.0,
    nextAt: Double = 4_000_000_000.0,
): JSONObject = JSONObject()
    .put("v", 3).put("tasks", JSONArray(tasks.toList())).put("weekScore", score).put("isPremium", premium)
    .put("generatedAt", generatedAt).put("tier", "novice")
    .put("streak", JSONObject().put("n", 2).put("best", 4).put("paused", false).put("todayDone", false))
    .put("day", JSONObject().put("index", 2).put("nextAt", nextAt).put("nextWeekAt", nextAt + 4 * 86_400))

/** A race of the own row at [me] and others by name. */
fun JSONObject.race(me: Int, vararg others: Pair<String, Int>): JSONObject = put(
    "race",
    JSONObject().put(
        "rows",
        JSONArray(others.map { (name, score) -> JSONObject().put("name", name).put("score", score) })
            .put(JSONObject().put("name", "Me").put("score", me).put("me", true)),
    ),
)

/**
 * The !! makes a contract the parser rejects fail the test at once.
 */
fun payload(json: JSONObject): WidgetPayload = WidgetPayload.parse(json.toString())!!

/**
 * The JSON becomes the held base, with no pending taps.
 */
fun blob(json: JSONObject, fetchedAt: Long? = null): WidgetBlob = WidgetBlob(json.toString(), fetchedAt = fetchedAt)
