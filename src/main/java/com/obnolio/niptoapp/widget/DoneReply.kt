package com.obnolio.niptoapp.widget

import org.json.JSONObject

/**
 * The response body of a done call. `alreadyDone` means the todo had
 * already been completed before this request.
 */
data class DoneReply(
  val alreadyDone: Boolean,
  val activityId: String?,
) {
  companion object {
    /**
     * A null body or unparseable JSON yields not-already-done with no activity id; a missing
     * alreadyDone also counts as false.
     */
    fun parse(json: String?): DoneReply {
      val none = DoneReply(false, null)
      if (json == null) return none
      return runCatching {
        val o = JSONObject(json)
        DoneReply(o.bool("alreadyDone") ?: false, o.str("activityId"))
      }.getOrDefault(none)
    }
  }
}
