/*
 * Supplies composable widget content with a WidgetStrings built from the current Glance context,
 * which the content reads through LocalStrings.
 */
package com.obnolio.niptoapp.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.glance.LocalContext

/**
 * Reading this outside WidgetTheme throws, because the default factory only raises an error.
 */
val LocalStrings = staticCompositionLocalOf<WidgetStrings> { error("No widget strings") }

@Composable
fun WidgetTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStrings provides WidgetStrings(LocalContext.current), content = content)
}
