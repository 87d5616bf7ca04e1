/*
 * Null-tolerant org.json helpers: filter array entries down to objects, and read typed fields as
 * nullable values.
 */
package com.obnolio.niptoapp.widget

import org.json.JSONArray
import org.json.JSONObject

/** Public view of [objects]: the array's object entries, skipping anything else. */
fun JSONArray.objectList(): List<JSONObject> = objects()

/**
 * Non-object entries give null from optJSONObject and are dropped, so [{..}, 3, {..}] yields two
 * objects.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

// ─── Safe accessors ────────────────────────────────────────────────────────

internal fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key)
/**
 * isNull covers missing keys and JSON null; non-numbers give null, and toInt truncates 2.9 to 2.
 */
internal fun JSONObject.int(key: String): Int? =
    if (isNull(key)) null else (opt(key) as? Number)?.toInt()
internal fun JSONObject.num(key: String): Double? =
    if (isNull(key)) null else (opt(key) as? Number)?.toDouble()
internal fun JSONObject.bool(key: String): Boolean? =
    if (isNull(key)) null else (opt(key) as? Boolean)
internal fun JSONObject.obj(key: String): JSONObject? =
    if (isNull(key)) null else optJSONObject(key)
internal fun JSONObject.arr(key: String): JSONArray? =
    if (isNull(key)) null else optJSONArray(key)
