/*
 * Immutable record with two identifiers (the second optional), a name, an emoji and an integer
 * value.
 */
package com.obnolio.niptoapp.widget

data class DoneTask(
  val uid: String,
  val taskUid: String?,
  val name: String,
  val emoji: String,
  val value: Int,
)
