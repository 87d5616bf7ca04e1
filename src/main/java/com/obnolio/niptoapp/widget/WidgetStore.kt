package com.obnolio.niptoapp.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * The widget's slice of SharedPreferences, kept under [PREFERENCES].
 *
 * [blob] and [update] are synchronized; [update] commits, so two read-modify-write
 * cycles cannot interleave.
 */
object WidgetStore {
    private const val PREFERENCES = "obnolio_widget"

    private const val API_URL = "widgetApiUrl"
    private const val AUTH_TOKEN = "widgetAuthToken"
    private const val SESSION_TOKEN = "widgetSessionToken"
    private const val SESSION_UID = "widgetSessionUid"

    /** Invalidation time, stored as a number string. */
    private const val INVALIDATED_AT = "widgetInvalidatedAt"
    const val STATE = "widgetState"

    /** Keys from older versions, removed on the next write. */
    private val legacyKeys = listOf("widgetPayload", "widgetPendingDone")

    fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun apiUrl(context: Context): String = preferences(context).getString(API_URL, null).orEmpty()

    /**
     * The widget session token when present; otherwise the stored auth token, or an empty
     * string when neither is stored.
     */
    fun authToken(context: Context): String {
        val prefs = preferences(context)
        val session = prefs.getString(SESSION_TOKEN, null)
        // An empty session token is treated like a missing one and falls through to the auth
        // token.
        if (!session.isNullOrEmpty()) return session
        return prefs.getString(AUTH_TOKEN, null).orEmpty()
    }

    /**
     * The uid of the current session, or null when none is stored.
     */
    fun sessionUid(context: Context): String? = preferences(context).getString(SESSION_UID, null).takeUnless { it.isNullOrEmpty() }

    /**
     * True when either the session token or the auth token is non-empty.
     */
    fun signedIn(context: Context): Boolean = authToken(context).isNotEmpty()

    /**
     * The stored invalidation time, or null when it is absent or not a number.
     */
    fun invalidatedAt(context: Context): Long? =
        preferences(context).getString(INVALIDATED_AT, null)?.toDoubleOrNull()?.toLong()

    /**
     * The stored blob, or an empty one when signed out or when the stored blob belongs to
     * a different uid than the current session.
     */
    @Synchronized
    fun blob(context: Context): WidgetBlob {
        // Signed out, the stored state is never read, whatever it holds.
        if (!signedIn(context)) return WidgetBlob()
        return owned(
            WidgetBlob.parse(preferences(context).getString(STATE, null)),
            sessionUid(context),
        ) ?: WidgetBlob()
    }

    /**
     * The display payload of the current blob.
     */
    fun payload(context: Context): WidgetPayload? = WidgetSync.display(blob(context))

    fun state(context: Context, nowMs: Long = System.currentTimeMillis()): WidgetState {
        val blob = blob(context)
        return WidgetLogic.state(WidgetSync.display(blob), nowMs, signedIn(context), WidgetSync.freshness(blob, nowMs))
    }

    /**
     * Read-modify-write under one lock, so concurrent writers cannot interleave.
     */
    @Synchronized
    fun <T> update(context: Context, change: (WidgetBlob) -> Pair<WidgetBlob, T>): T {
        val prefs = preferences(context)
        // Signed out, the change starts from an empty blob and its result is not kept.
        val isSignedIn = signedIn(context)
        val prior = if (isSignedIn) {
            // A blob stamped for another uid is swapped for an empty one, so the change never sees
            // another user's data.
            owned(WidgetBlob.parse(prefs.getString(STATE, null)), sessionUid(context)) ?: WidgetBlob()
        } else {
            WidgetBlob()
        }
        // The change runs while the lock is held, so blob() and other update() calls wait until it
        // returns.
        val (next, result) = change(prior)

        prefs.edit().apply {
            // Legacy keys are dropped on every write, signed in or not, and only when present.
            legacyKeys.forEach { key -> if (prefs.contains(key)) remove(key) }
            // Signed out, any stored state is removed rather than left for the next session.
            if (isSignedIn) putString(STATE, next.toJson()) else remove(STATE)
        }.commit()
        return result
    }

    /**
     * Removes the stored widget state.
     */
    fun forget(context: Context) {
        // commit, not apply, so the removal is written before this returns.
        preferences(context).edit().remove(STATE).commit()
    }

    /**
     * Null when the blob is stamped for a different uid than the session's.
     */
    private fun owned(blob: WidgetBlob, uid: String?): WidgetBlob? {
        val stamped = blob.base?.forUid
        return when {
            // Only two known, differing uids drop the blob. A stamp "a" with session "b" gives
            // null; an unstamped blob, or a session without a uid, keeps it.
            uid != null && stamped != null && stamped != uid -> null
            else -> blob
        }
    }
}
