/*
 * Small value types and process-wide holders shared across the launcher.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import unnamed.BlacklistEntry

data class ItemId(val value: String)

object ItemIds {
    /**
     * Uses the String hash of the id, so equal ids always give the same value, but different ids
     * can collide.
     */
    fun idOf(entry: BlacklistEntry): Long = entry.id.value.hashCode().toLong()
}

class LauncherEvents(val type: Int) {
    interface EventListener {
        fun receive(event: LauncherEvents)
    }
}

/**
 * Held only in memory, so both ids are 0 until saveState is called in a new process.
 */
object ScreenStateStore {
    var defaultScreenId = 0
        private set
    var visibleScreenId = 0
        private set

    fun saveState(defaultScreenId: Int, visibleScreenId: Int) {
        this.defaultScreenId = defaultScreenId
        this.visibleScreenId = visibleScreenId
    }
}

class IconButtonItem(private val context: Context, private val drawableRes: Int) {
    fun getIcon(): Drawable? = ContextCompat.getDrawable(context, drawableRes)
}

object SummaryKinds {
    /**
     * Index 0 gives -100, 1 gives -101 and so on, so non-negative indexes always map to ids of
     * -100 or below.
     */
    fun forIndex(index: Int): Long = -100L - index
}

class SwitchCaseException(value: Int) : IllegalStateException("Unhandled case: $value")
