/*
 * View-facing state kept in LiveData, which the models set on the main thread and the activity
 * observes. ToolbarModel.update copies a screen's title, icon and flags into its own LiveData and
 * also into HeaderModel and UiState, which keeps toolbar, header and search in step on each screen
 * switch. ScrollbarModel derives letter sections from the adapter's items. WallpaperManager reads
 * its colours from the system wallpaper once, when it is created.
 */
package dralalio.launcher.core

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.util.IconButtonItem
import unnamed.AbstractLauncherItem
import unnamed.BindableItem
import unnamed.ItemAdapter
import unnamed.OnboardingFlow
import java.text.Normalizer

class ScrollbarModel(private val app: AppContext) {
    private val sections = MutableLiveData<List<String>>()
    private val scrollbarVisible = MutableLiveData<Boolean>()

    fun getSections(): LiveData<List<String>> = sections
    fun getScrollbarVisible(): LiveData<Boolean> = scrollbarVisible

    fun refresh(adapter: ScrollbarAdapter) {
        // Grouping stays on unless the preference was explicitly set to false.
        val group = app.getPreferences().getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
        // The cast throws if the adapter is not an ItemAdapter. Each bound item with a name gives
        // its first character upper-cased; items without a name are skipped. With grouping on, NFD
        // splits accented letters so only the base letter is kept. distinct keeps the first-seen
        // order: names Émile, Eva and Anna give E, A, while with grouping off they give É, E, A.
        sections.value = (adapter as ItemAdapter).items.mapNotNull { (it as? BindableItem)?.item?.name?.take(1)?.uppercase() }
            .map { if (group) Normalizer.normalize(it, Normalizer.Form.NFD).take(1) else it }.distinct()
        // The scrollbar shows only when there is at least one section.
        scrollbarVisible.value = sections.value!!.isNotEmpty()
    }
}

class HeaderModel {
    val shown = MutableLiveData(false)
    val highlighted = MutableLiveData(false)

    fun getShown(): LiveData<Boolean> = shown
    fun getHighlighted(): LiveData<Boolean> = highlighted
}

/**
 * What the toolbar and the FAB show, taken from the current screen.
 */
class ToolbarModel(private val app: AppContext) {
    private val title = MutableLiveData<CharSequence?>()
    private val searchVisible = MutableLiveData(false)
    private val homeEnabled = MutableLiveData(false)
    private val fabIcon = MutableLiveData<IconButtonItem?>()

    fun getTitle(): LiveData<CharSequence?> = title
    fun getSearchVisible(): LiveData<Boolean> = searchVisible
    fun getHomeEnabled(): LiveData<Boolean> = homeEnabled
    fun getFabIcon(): LiveData<IconButtonItem?> = fabIcon
    fun shouldShowFab() = fabIcon.value != null

    fun update(screen: AbstractLauncherItem) {
        // Screens with index 5 or 12 get search; UiState.isSearchActive checks the same two ids.
        val search = screen.index == 5 || screen.index == 12
        title.value = screen.title
        searchVisible.value = search
        // Home is enabled on every screen except index 1, the value
        // AppContext.getDefaultScreenId() returns.
        homeEnabled.value = screen.index != 1
        // Set only on a change, so observers are not notified again for the same icon.
        if (fabIcon.value != screen.icon) fabIcon.value = screen.icon
        // Leaving a search screen collapses search so it does not stay expanded on the next
        // screen.
        if (!search) app.getUiState().setSearchExpanded(false)
        app.headerModel.shown.value = screen.header != null
        app.headerModel.highlighted.value = screen.isSelected
    }

    fun applyFabColors(fab: FloatingActionButton, accent: Int, scheme: Int) {
        fab.backgroundTintList = ColorStateList.valueOf(accent)
        fab.imageTintList = ColorStateList.valueOf(scheme)
    }
}

class UiState(private val app: AppContext) {
    private val searchExpanded = MutableLiveData(false)
    private val showSettingsHint = MutableLiveData(false)
    private val scrollHintVisible = MutableLiveData(false)

    fun getSearchExpanded(): LiveData<Boolean> = searchExpanded
    fun getShowSettingsHint(): MutableLiveData<Boolean> = showSettingsHint
    fun getScrollHintVisible(): MutableLiveData<Boolean> = scrollHintVisible
    fun setSearchExpanded(expanded: Boolean) { searchExpanded.value = expanded }
    /**
     * Dereferences AppContext.navigator, so it throws while no screen manager is set.
     */
    fun isSearchActive() = app.navigator.getCurrentScreenId().let { it == 5 || it == 12 }

    fun attach(activity: Activity) {
        // Raises the hint on every attach until the SETTINGS_OPENED flag is stored; attach only
        // ever sets it to true.
        if (!app.getPreferences().getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) showSettingsHint.value = true
    }
}

class IntroManager(private val app: AppContext) {
    private var enabled = false
    private val active = MutableLiveData(false)

    fun getActive(): LiveData<Boolean> = active
    fun setEnabled(enabled: Boolean) { this.enabled = enabled }
    fun setActive(active: Boolean) { this.active.value = active }

    fun show(activity: Activity) {
        // Building the OnboardingFlow is the whole action, and it happens only after
        // setEnabled(true).
        if (enabled) OnboardingFlow(app, true)
    }
}

class Colors(private val scheme: Int, private val textColor: Int, private val accentColor: Int) {
    fun getScheme() = scheme
    fun getTextColor() = textColor
    fun getAccentColor() = accentColor
}

/**
 * Derives the launcher's colours from the wallpaper and passes taps on to it.
 */
class WallpaperManager(private val app: AppContext) {
    private val system = android.app.WallpaperManager.getInstance(app.context)
    /**
     * readColors runs only here, so these colours reflect the wallpaper as it was at construction.
     */
    private val colors = MutableLiveData(readColors())
    private var windowToken: IBinder? = null

    fun getThemeRes() = R.style.AppTheme
    fun getColors(): LiveData<Colors> = colors
    fun setWindowToken(token: IBinder) { windowToken = token }

    fun openPicker(activity: Activity) =
        activity.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SET_WALLPAPER), null))

    /**
     * Forwards a tap at the given point to the wallpaper through the window token.
     */
    fun sendTap(token: IBinder, point: Point) =
        system.sendWallpaperCommand(token, android.app.WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)

    private fun readColors(): Colors {
        // Without system wallpaper colours, fixed fallback colours are used, with white text.
        val wallpaper = system.getWallpaperColors(android.app.WallpaperManager.FLAG_SYSTEM)
            ?: return Colors(0xFF202124.toInt(), Color.WHITE, 0xFF4285F4.toInt())
        val scheme = wallpaper.primaryColor.toArgb()
        // Text turns black on a scheme brighter than 0.5 luminance; pure white (1.0) gives black
        // text and dark grey gives white.
        val text = if (Color.luminance(scheme) > 0.5f) Color.BLACK else Color.WHITE
        // The accent falls back to the primary colour when the wallpaper has no secondary colour.
        return Colors(scheme, text, (wallpaper.secondaryColor ?: wallpaper.primaryColor).toArgb())
    }
}

class Analytics {
    /**
     * Events are only appended in memory.
     */
    val events = ArrayList<String>()

    fun logEvent(name: String) { events.add(name) }
}

class DemoMode(private val app: AppContext) {
    fun enable() = app.getPreferences().edit().putBoolean("dralalio.launcher.key.DEMO_MODE", true).apply()
}
