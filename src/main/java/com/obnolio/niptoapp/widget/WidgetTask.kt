package com.obnolio.niptoapp.widget

/** One open task. [uid] is what a tap is keyed on and what [PendingDone.todoUid] remembers. */
data class WidgetTask(
    val uid: String,
    val name: String,
    val emoji: String,
    val value: Int?,
    val taskUid: String,
    val reminderUid: String,
    val isLate: Boolean,
) {
    /**
     * Returns a copy and leaves the receiver unchanged.
     */
    fun late(): WidgetTask = copy(isLate = true)
}
