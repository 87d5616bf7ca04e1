/*
 * Three fixed variants whose ordinals 0, 1 and 2 follow the declaration order.
 */
package com.obnolio.niptoapp.widget

enum class Family { SMALL, MEDIUM, LARGE }
