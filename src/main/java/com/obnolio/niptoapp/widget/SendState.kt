package com.obnolio.niptoapp.widget

/** Where a [PendingDone] stands on the wire. */
enum class SendState { UNSENT, SENT, CONFIRMED }
