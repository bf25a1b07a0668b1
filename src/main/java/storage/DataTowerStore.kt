/*
 * Persists the SDK's ids, consent and session flag in one private SharedPreferences file. Reads
 * come back wrapped in an already resolved Result. Callers may await its deferred or pass a
 * callback, and both see the value read at call time. Writes use apply(), which updates memory at
 * once and writes to disk in the background.
 */
package storage

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** The SDK's SharedPreferences store. */
class DataTowerStore private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("zalmevio_store", Context.MODE_PRIVATE)

    /** A stored value, read at once. */
    class Result<T>(private val value: T) {
        // Already completed, so await returns at once without suspending.
        val deferred: Deferred<T> = CompletableDeferred(value)

        // Runs the callback immediately on the calling thread.
        fun onResult(callback: (T) -> Unit) = callback(value)
    }

    /**
     * Null when no id has been stored.
     */
    fun dtId() = Result(preferences.getString(KEY_DT_ID, null))

    fun acid() = Result(preferences.getString(KEY_ACID, null) ?: "")

    /**
     * Three states: null when never written, otherwise the stored boolean. The true default never
     * applies, because contains() was checked first.
     */
    fun consent() =
        Result(if (preferences.contains(KEY_CONSENT)) preferences.getBoolean(KEY_CONSENT, true) else null)

    fun getSessionFlag() = Result(preferences.getBoolean(KEY_SESSION_FLAG, false))

    fun setCyreLioId(dtId: String) = preferences.edit().putString(KEY_DT_ID, dtId).apply()

    fun setAcid(acid: String) = preferences.edit().putString(KEY_ACID, acid).apply()

    fun setConsent(enabled: Boolean) = preferences.edit().putBoolean(KEY_CONSENT, enabled).apply()

    /** Writes the flag that getSessionFlag reads: a first session has been reported. */
    fun setSessionFlag(value: Boolean) =
        preferences.edit().putBoolean(KEY_SESSION_FLAG, value).apply()

    companion object {
        private const val KEY_DT_ID = "dt_id"
        private const val KEY_ACID = "acid"
        private const val KEY_CONSENT = "consent"
        private const val KEY_SESSION_FLAG = "session_flag"

        @Volatile
        private var instance: DataTowerStore? = null

        // Each call builds a new store over the application context and replaces the one the
        // no-argument getInstance answers.
        fun getInstance(context: Context): DataTowerStore =
            DataTowerStore(context.applicationContext).also { instance = it }

        // Null until the context form has run once.
        fun getInstance(): DataTowerStore? = instance
    }
}
