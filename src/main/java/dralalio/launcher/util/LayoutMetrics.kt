/*
 * Tracks window insets and sizes and notifies listeners. updateInsets only records new inset
 * values and reports whether they changed. Callers then call applyChanges to notify, so several
 * updates can reach listeners as a single notification.
 */
package dralalio.launcher.util

import android.content.Context
import android.view.WindowInsets

/**
 * The window's insets and sizes, shared by the views that lay themselves out around them.
 */
class LayoutMetrics(context: Context) {
    interface Listener {
        fun onMetricsChanged(metrics: LayoutMetrics)
    }

    private val listeners = ArrayList<Listener>()
    private val density = context.resources.displayMetrics.density
    private var statusBarHeight = 0
    private var navBarHeight = 0
    private var screenHeight = 0
    private var widgetWidth = 0

    /**
     * With notify true, the new listener receives the current metrics at once.
     */
    fun addListener(listener: Listener, notify: Boolean) {
        listeners.add(listener)
        if (notify) listener.onMetricsChanged(this)
    }

    fun removeListener(listener: Listener) = listeners.remove(listener)
    fun applyChanges() = listeners.forEach { it.onMetricsChanged(this) }

    @Suppress("DEPRECATION")
    fun updateInsets(insets: WindowInsets): Boolean {
        // Returns false when both the top and bottom insets are unchanged, so callers can skip
        // relayout.
        if (statusBarHeight == insets.systemWindowInsetTop && navBarHeight == insets.systemWindowInsetBottom) return false
        statusBarHeight = insets.systemWindowInsetTop
        navBarHeight = insets.systemWindowInsetBottom
        return true
    }

    fun getStatusBarHeight() = statusBarHeight
    fun getNavBarHeight() = navBarHeight
    fun getDensity() = density
    /**
     * Converts dp to pixels and truncates; density 2.75 gives 66 px for 24 dp.
     */
    fun getMinTopScrimHeight() = (density * 24).toInt()
    fun getMinBottomScrimHeight() = (density * 16).toInt()
    /**
     * Status bar height plus 56 dp in pixels; a 63 px status bar at density 2.75 gives 63 + 154 =
     * 217.
     */
    fun getToolbarAreaHeight() = statusBarHeight + (density * 56).toInt()
    fun getToolbarOffset() = 0
    fun setScreenHeight(height: Int) { screenHeight = height }
    fun getWidgetWidth() = widgetWidth
    fun setWidgetWidth(width: Int) { widgetWidth = width }
}
