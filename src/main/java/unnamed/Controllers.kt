/*
 * Ties the home activity's views to the AppContext's navigator: the list and its scrolling, the
 * back and home keys, the header text and the first-run intro, plus small values kept in
 * preferences. ScrollController puts the navigator's shared adapter and touch callback on the
 * RecyclerView, and its intro flag decides whether the first drag ends the intro. OnboardingFlow
 * turns on the intro and hint flags that ScrollController later clears. Glance and WidgetEntry
 * read and write preference keys directly.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ItemId

fun logError(e: Throwable) {
    // Uses the same log tag as Logger.error.
    Log.e("Launcher", e.message, e)
}

object DrawableLoader {
    fun load(context: Context, res: Int): Drawable? = ContextCompat.getDrawable(context, res)
}

class FabGestureDetector(context: Context, listener: GestureDetector.OnGestureListener) : GestureDetector(context, listener) {
    fun setLongPressEnabled(enabled: Boolean) = setIsLongpressEnabled(enabled)
}

/**
 * Binds the list to the manager's adapter and drives its scrolling and the scrollbar handle.
 */
class ScrollController(
    private val app: AppContext,
    private val recyclerView: RecyclerView,
    private val scrollView: ScrollbarView,
    private val handle: ScrollbarHandle,
    toolbar: Toolbar
) {
    /**
     * Set by setIntroActive; while it is true, the first drag turns the intro off.
     */
    private var introActive = false

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = app.navigator.itemAdapter
        // Attaching the navigator's touch callback makes rows draggable.
        ItemTouchHelper(app.navigator.layoutHelper).attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the start of a user drag counts, so scrolls that never enter DRAGGING leave
                // the intro on.
                if (introActive && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    app.getIntroManager().setActive(false)
                    app.getUiState().getScrollHintVisible().value = false
                }
            }
        })
    }

    fun getAdapter(): ScrollbarAdapter = app.navigator.itemAdapter
    /**
     * Detaching the adapter lets the shared adapter drop this RecyclerView; call this when the
     * view goes away.
     */
    fun destroy() { recyclerView.adapter = null }
    fun scrollToTop() = recyclerView.scrollToPosition(0)
    fun scrollTo(holder: RecyclerView.ViewHolder) = recyclerView.scrollToPosition(holder.adapterPosition)
    fun setFastScrollEnabled(enabled: Boolean) { handle.isEnabled = enabled }
    fun setIntroActive(active: Boolean) { introActive = active }
    fun setHintVisible(visible: Boolean) { handle.isActivated = visible }
    /**
     * Sets the top and bottom padding and sets the left and right padding to zero.
     */
    fun updateHeights(top: Int, bottom: Int) = recyclerView.setPadding(0, top, 0, bottom)
}

/**
 * Back and home go to the home screen; home on the home screen scrolls to the top.
 */
class BackHandler(private val app: AppContext) {
    fun onCreate() { app.navigator.forceHomeScreen() }
    fun onStart(activity: HomeActivity) {}
    fun onStop() = app.navigator.stopCurrentScreen()
    fun onDestroy() {}
    fun onBackPressed() = goBack()
    fun goBack() = app.navigator.switchToHomeScreen()

    fun onHomeIntent(activity: HomeActivity, focused: Boolean) {
        // Scrolls to the top only when switchToHomeScreen returns false and the window has focus.
        if (!goBack() && focused) activity.scrollController.scrollToTop()
    }
}

/**
 * Shows the header and messages in it.
 */
class TitleController(private val app: AppContext, rootView: ViewGroup) {
    private val header: TextView = rootView.findViewById(R.id.header_view)

    fun setShown(shown: Boolean) {
        // The title is read again on every call, so it follows the current screen; a null title
        // leaves the header empty.
        header.text = app.navigator.getCurrentScreen().title
        header.visibility = if (shown) View.VISIBLE else View.GONE
    }

    fun setHighlighted(highlighted: Boolean) { header.isActivated = highlighted }

    /**
     * The message replaces the title until setShown runs again.
     */
    fun showMessage(message: CharSequence) {
        header.text = message
        header.visibility = View.VISIBLE
    }

    fun destroy() = header.animate().cancel()
}

/**
 * Shows the intro: on first start, or again when asked to.
 */
class OnboardingFlow(app: AppContext, force: Boolean) {
    init {
        val prefs = app.getPreferences()
        // force skips the stored flag check. The flag is written as true either way, so without
        // force the intro runs only once.
        if (force || !prefs.getBoolean("dralalio.launcher.key.INTRO_SHOWN", false)) {
            app.getIntroManager().setActive(true)
            app.getUiState().getScrollHintVisible().value = true
            app.getUiState().getShowSettingsHint().value = true
            // apply writes to disk in the background, and the in-memory value is visible at once.
            prefs.edit().putBoolean("dralalio.launcher.key.INTRO_SHOWN", true).apply()
        }
    }
}

class CelebrationOverlay(private val app: AppContext) {
    fun show(activity: Activity) = Toast.makeText(activity, "\uD83C\uDF89", Toast.LENGTH_LONG).show()
}

class IconRequest(val id: ItemId)

class PendingRequest(val request: IconRequest)

class WidgetEntry(private val app: AppContext, val widgetId: Int) {
    /**
     * Zero until setHeight is called; persist writes whatever value it holds then.
     */
    private var height = 0

    fun setHeight(height: Int) { this.height = height }

    /**
     * One key per widget id, so different widgets keep separate heights.
     */
    suspend fun persist() = app.getPreferences().edit().putInt("dralalio.launcher.key.WIDGET_HEIGHT_$widgetId", height).apply()
}

/**
 * The glance's two parts, in the order kept in preferences.
 */
class Glance(private val app: AppContext) {
    /**
     * With no stored order, the parts are date then weather.
     */
    fun getParts() = app.getPreferences().getString(KEY, "date,weather")!!.split(",")

    /**
     * Reversing two parts swaps them: date,weather becomes weather,date, and a second call
     * restores the first order.
     */
    fun swap() = app.getPreferences().edit().putString(KEY, getParts().reversed().joinToString(",")).apply()

    private companion object {
        const val KEY = "dralalio.launcher.key.GLANCE_ORDER"
    }
}
