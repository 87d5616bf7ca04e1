package com.obnolio.niptoapp.widget

import org.json.JSONArray
import org.json.JSONObject

/**
 * One widget blob: the last base payload plus the Done entries not yet confirmed by the server.
 *
 * [base] is parsed lazily and cached. The raw text is what gets written back, so a contract this build does not
 * understand is stored byte for byte instead of being reserialized.
 */
data class WidgetBlob(
    /** The raw base payload; kept verbatim so an unknown contract is written back unchanged. */
    val baseJson: String? = null,
    /** Done entries the server has not confirmed. */
    val pending: List<PendingDone> = emptyList(),
    /** When the base payload was last fetched. */
    val fetchedAt: Long? = null,
    /** When background work last tried to fetch for this blob. */
    val triedAt: Long? = null,
) {
    /**
     * Declared in the class body, so it is outside equals, hashCode and copy. Each copy parses
     * baseJson again on first use.
     */
    val base: WidgetPayload? by lazy { WidgetPayload.parse(baseJson) }

    fun toJson(): String {
        // base is stored as a JSON string rather than a nested object, so parse gets back exactly
        // the same text.
        return JSONObject()
            .put("base", baseJson ?: JSONObject.NULL)
            .put("pending", JSONArray(pending.map { it.toJson() }))
            .put("fetchedAt", fetchedAt ?: JSONObject.NULL)
            .put("triedAt", triedAt ?: JSONObject.NULL)
            .toString()
    }

    companion object {
        /** A missing or broken blob reads as empty; unreadable pending entries are skipped. */
        fun parse(json: String?): WidgetBlob {
            if (json == null) return WidgetBlob()
            // An invalid root or a mistyped field yields an empty blob, which drops pending
            // entries too.
            return runCatching {
                val root = JSONObject(json)
                WidgetBlob(
                    baseJson = if (root.isNull("base")) null else root.getString("base"),
                    pending = root.optJSONArray("pending")?.objectList()
                        ?.mapNotNull { runCatching { PendingDone.from(it) }.getOrNull() }
                        ?: emptyList(),
                    fetchedAt = if (root.isNull("fetchedAt")) null else root.getLong("fetchedAt"),
                    triedAt = if (root.isNull("triedAt")) null else root.getLong("triedAt"),
                )
            }.getOrDefault(WidgetBlob())
        }
    }
}
