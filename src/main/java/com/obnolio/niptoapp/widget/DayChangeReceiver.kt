package com.obnolio.niptoapp.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Re-renders the widgets when the day changes and schedules a refresh,
// keeping the broadcast alive until both are done.
class DayChangeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // goAsync keeps the broadcast alive after onReceive returns; finish in the finally releases it
    // even if render or refresh throws.
    val pending = goAsync()
    // A standalone scope, not tied to the receiver's lifetime.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
      try {
        ObnolioWidgets.render(context)
        ObnolioWidgets.refresh(context)
      } finally {
        pending.finish()
      }
    }
  }
}
