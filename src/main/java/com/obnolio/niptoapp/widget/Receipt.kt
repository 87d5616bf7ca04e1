package com.obnolio.niptoapp.widget

/** What [WidgetSync.receive] made of a fetched payload: applied, or refused as older or another user's. */
enum class Receipt { APPLIED, OLDER, FOREIGN }
