/*
 * Immutable holder of five integer values describing an objective and its expected counts.
 */
package com.obnolio.niptoapp.widget

data class ObjectivePayload(
    val objective: Int,
    val arrivalDay: Int,
    val target: Int,
    val expected: Int,
    val expectedTonight: Int
)
