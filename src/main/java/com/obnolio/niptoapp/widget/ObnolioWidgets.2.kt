package com.obnolio.niptoapp.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.glance.LocalContext

/**
 * Subscribes the composition to [ObnolioWidgets.changes], and hands back a fresh
 * [WidgetState] every time a write lands.
 */
@Composable
fun rememberWidgetState(): WidgetState {
    val context = LocalContext.current
    // Remembered so the change flow is created once, not again on every recomposition.
    val changes = remember { ObnolioWidgets.changes(context) }
    val revision by changes.collectAsState(initial = 0L)
    // Keyed on revision, so the store is re-read only when a write bumps it.
    return remember(revision) { WidgetStore.state(context) }
}
