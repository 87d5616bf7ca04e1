/*
 * Pairs a piece of phrase text with a strong-emphasis flag.
 */
package com.obnolio.niptoapp.widget

data class PhraseSegment(val text: String, val strong: Boolean)
