package com.obnolio.niptoapp.widget

/** Exactly three tiers, ordered by level. */
enum class Tier(val key: String, val level: Int) {
    NOVICE("novice", 1),
    APPRENTI("apprenti", 2),
    PRO("pro", 3),
    ;

    /** The tier above this one, or null at the top. */
    val next: Tier? get() = when (this) {
        NOVICE -> APPRENTI
        APPRENTI -> PRO
        PRO -> null
    }

    companion object {
        /**
         * Returns null for a null or unrecognised key instead of throwing.
         */
        fun of(key: String?): Tier? = entries.firstOrNull { it.key == key }
    }
}
