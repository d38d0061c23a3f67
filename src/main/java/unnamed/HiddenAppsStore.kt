/*
 * Keeps the hidden apps as a string set of ItemId values in preferences, and the loaded hidden
 * entries in an in-memory list owned by HiddenEntries. Closing HiddenEntries empties that list and
 * marks it CLOSED.
 */
package unnamed

import dralalio.launcher.core.AppContext
import dralalio.launcher.util.ItemId
import android.content.SharedPreferences
import java.io.Closeable

enum class SourceStatus { OPEN, CLOSED }

interface SourceCloseable : Closeable {
    val entries: MutableList<BlacklistEntry>
    fun getSource(): SourceStatus
}

class HiddenEntries : SourceCloseable {
    override val entries = ArrayList<BlacklistEntry>()
    private var status = SourceStatus.OPEN

    override fun getSource() = status

    /**
     * The list is cleared before the status becomes CLOSED.
     */
    override fun close() {
        entries.clear()
        status = SourceStatus.CLOSED
    }
}

/**
 * The hidden apps: their ids are kept in preferences, their entries in the delegate.
 */
class HiddenAppsStore(private val app: AppContext) : DelegatingCloseable(HiddenEntries()) {
    /**
     * The same list object as the delegate's, so clearing it through the store clears it there
     * too.
     */
    override val entries get() = delegate.entries

    fun isHidden(id: ItemId) = id.value in ids()

    fun setHidden(id: ItemId, hidden: Boolean) =
        app.getPreferences().edit().putStringSet(KEY, if (hidden) ids() + id.value else ids() - id.value).apply()

    /**
     * Read again on every call, so it reflects the latest setHidden.
     */
    private fun ids(): Set<String> = app.getPreferences().getStringSet(KEY, emptySet())!!

    companion object {
        const val KEY = "dralalio.launcher.key.HIDDEN_APPS"
    }
}

class SettingsStore private constructor(private val preferences: SharedPreferences) {
    companion object {
        fun load(preferences: SharedPreferences) = SettingsStore(preferences)
    }
}
