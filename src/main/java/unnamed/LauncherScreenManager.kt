/*
 * Keeps one current screen and routes changes to the item list through a shared ItemAdapter that
 * all screens use. Every screen change goes through switchScreen and then transitionTo, which
 * detaches the outgoing screen, saves screen state, attaches the incoming one and refreshes it.
 * initScreens must run before anything touches homeScreen or overlayScreen, since both are
 * lateinit. Most other methods either forward position-based notifications to the adapter or scan
 * its items by type to act on matching entries.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.core.AppContext
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.ItemId
import dralalio.launcher.util.ScreenStateStore

/**
 * Coordinates launcher screens, the item adapter and screen transitions.
 */
class LauncherScreenManager(private val launcher: AppContext) {
    /**
     * Kotlin runs init blocks and property initializers in textual order, so
     * launcher.screenManager already points here while itemAdapter and the fields below are still
     * unset.
     */
    init {
        launcher.screenManager = this
    }

    val itemAdapter = ItemAdapter(launcher)
    /**
     * Until the first switch, the current screen is this ScreenController rather than one of the
     * screens built in initScreens.
     */
    private var currentScreen: AbstractLauncherItem = ScreenController(launcher)
    val layoutHelper: ItemTouchHelper.Callback = LayoutHelper(0, 0, itemAdapter)

    /**
     * True only while transitionTo runs; a second switch during that window throws.
     */
    private var transitioning = false
    /**
     * When true, switchScreen refuses every request except those with fully set.
     */
    private var screenLocked = false
    private lateinit var homeScreen: HomeScreen
    private lateinit var overlayScreen: OverlayScreen

    /**
     * Any item that is not a SwipeableItem is never draggable, whatever the screen.
     */
    fun itemDragEnabled(item: BaseListItem): Boolean {
        if (item !is SwipeableItem) return false
        return item.isSwipeable()
    }

    fun isItemDragEnabled(screen: AbstractLauncherItem) = screen is EditScreen

    /**
     * Changed only by stopCurrentScreen and resumeCurrentScreen; screen transitions leave it as it
     * was.
     */
    var isCurrentScreenVisible = false
        private set

    fun setLocked(locked: Boolean) {
        screenLocked = locked
    }

    fun initScreens() {
        homeScreen = HomeScreen(launcher, itemAdapter)
        overlayScreen = OverlayScreen(launcher, homeScreen)
    }

    fun setItems(items: List<BaseListItem>) {
        itemAdapter.submit(items)
    }

    /**
     * Notifies the change at from before moving, so the notification refers to the item's old
     * position.
     */
    fun updateAndMoveItem(from: Int, to: Int) {
        itemAdapter.notifyChanged(from)
        itemAdapter.moveItem(from, to)
    }
    fun moveItem(from: Int, to: Int) = itemAdapter.moveItem(from, to)
    fun refreshItems() = itemAdapter.refresh()

    /**
     * Resets every item whose entry equals this one, not just the item passed in, and sends
     * payload 1 for each of them.
     */
    fun handleItemRemoval(draggableItem: DraggableItem) {
        val entry = draggableItem.getEntry()
        val items = itemAdapter.items
        for (index in 0 until items.size) {
            val item = items[index]
            if (item is DraggableItem && item.getEntry() == entry) {
                item.resetDrag()
                itemAdapter.notifyPayloadChanged(index, 1)
            }
        }
    }

    fun notifyItemChanged(index: Int) = itemAdapter.notifyChanged(index)

    fun notifyRangeChanged(start: Int, count: Int) = itemAdapter.notifyRangeChanged(start, count)

    /**
     * Takes the count from the current screen's children, not from the adapter's own list.
     */
    fun notifyAllItemsChanged() = notifyRangeChanged(0, currentScreen.children.size)

    fun updateAllItems(items: List<ItemId>) {
        homeScreen.setItems(items)
        overlayScreen.setItems(items)
    }

    /**
     * Acts on only the first item that is a BindableItem or ViewItem: return inside the inline
     * forEach leaves the whole method. If neither kind is present, nothing happens.
     */
    fun handleItemTap() {
        itemAdapter.items.forEach { item ->
            when (item) {
                is BindableItem -> {
                    item.getEntry().handleTap(launcher, null, item, null)
                    return
                }
                is ViewItem -> {
                    item.attachView(null as View?)
                    return
                }
            }
        }
    }

    fun stopCurrentScreen() {
        isCurrentScreenVisible = false
        currentScreen.onDetached()
    }

    fun resumeCurrentScreen() {
        isCurrentScreenVisible = true
        currentScreen.onAttached()
    }

    /**
     * An out-of-range index fails at removeAt, so the adapter is never told about a removal that
     * did not happen.
     */
    fun removeItemAt(index: Int) {
        itemAdapter.items.removeAt(index)
        itemAdapter.notifyItemRemoved(index)
    }

    /**
     * Builds a new SearchScreen on every call, and returns false if the switch is refused.
     */
    fun openSearch(): Boolean = switchScreen(SearchScreen(launcher))

    fun onSearchSubmit() = handleItemTap()

    fun onFabClick() = openSearch()

    fun onFabLongPress() {
        switchToEditScreen()
    }

    fun onFlingUp(): Boolean = openSearch()

    /**
     * apply() writes the preference asynchronously and returns nothing.
     */
    fun enableToolbarMode() = launcher.getPreferences().edit().putBoolean(HomeScreen.TOOLBAR_MODE, true).apply()

    fun getToolbarScreen(): AbstractLauncherItem = homeScreen

    fun getGlance() = Glance(launcher)

    fun showWidgetSettings() = switchToWidgetScreen()

    fun getCurrentScreen(): AbstractLauncherItem = currentScreen

    fun getHomeScreen(): HomeScreen = homeScreen

    fun getOverlayScreen(): OverlayScreen = overlayScreen

    fun switchToHomeScreen(): Boolean = switchScreen(homeScreen)

    /**
     * Skips the lock and the same-index check, but still throws if a transition is already
     * running.
     */
    fun forceHomeScreen(): Boolean = switchScreen(homeScreen, fully = true)

    fun switchToOverlayScreen(): Boolean = switchScreen(overlayScreen)

    fun switchToWidgetScreen(): Boolean = switchScreen(WidgetScreen(launcher))

    fun switchToEditScreen(): Boolean = switchScreen(EditScreen(launcher))

    fun switchToFolderScreen(): Boolean = switchScreen(FolderScreen(launcher))

    fun updateModelFromScreen() {
        itemAdapter.replaceAll(currentScreen.children)
    }

    fun getCurrentScreenId(): Int = currentScreen.index

    fun isCurrentScreenFolder(): Boolean = currentScreen.isFolder

    fun hasVisibleContent(): Boolean = currentScreen.isVisible

    /**
     * transitionTo calls this after currentScreen has been reassigned, so the stored visible id
     * belongs to the incoming screen.
     */
    fun applyScreenState() {
        val defaultHomeId = launcher.getDefaultScreenId()
        val visibleScreenId = currentScreen.index
        ScreenStateStore.saveState(defaultHomeId, visibleScreenId)
    }

    fun isTransitioning(): Boolean = transitioning

    /**
     * Does anything only when the current screen's index is 6; otherwise the filter is left
     * unchanged.
     */
    fun updateSelection() {
        if (currentScreen.index == 6) {
            val itemFilter = launcher.getLauncherState().getItemFilter()
            itemFilter.setItems(collectSelectableItems())
        }
    }

    /**
     * Only marks the current screen pending; the next transitionTo clears that mark on whichever
     * screen is then current.
     */
    fun dispose() {
        currentScreen.markPending()
    }

    /**
     * Keeps selectable entries in first-seen order and drops repeats through a linear contains
     * check.
     */
    fun getActiveItems(): List<BlacklistEntry> {
        val items = mutableListOf<BlacklistEntry>()
        itemAdapter.items.forEach { item ->
            if (item is SelectableItem && item.isSelectable()) {
                val entry = item.getEntry()
                if (!items.contains(entry)) {
                    items.add(entry)
                }
            }
        }
        return items
    }

    /**
     * Compares screens by equality, while switchScreen compares index, so a different instance
     * with the same index passes here but is still refused there.
     */
    fun canTransitionTo(screen: AbstractLauncherItem): Boolean {
        return currentScreen != screen
    }

    /**
     * The target index must be valid, and the target is checked through launcher.dragPolicy rather
     * than itemDragEnabled.
     */
    fun canMoveItem(from: Int, to: Int): Boolean {
        if (from == to) return false
        val target = itemAdapter.items[to]
        if (!launcher.dragPolicy.isItemDragEnabled(target)) return false
        return currentScreen.canMoveTo(from, to)
    }

    fun updateNotificationBadges(notificationKey: Long) {
        itemAdapter.items.forEachIndexed { index, item ->
            if (item is NotificationItem && item.getNotifications().hasNotification(notificationKey)) {
                itemAdapter.notifyPayloadChanged(index, 3)
            }
        }
    }

    private fun transitionTo(screen: AbstractLauncherItem) {
        // The transition runs in a fixed order: clear pending, detach if interactive, swap, save
        // state, attach if interactive, unset the flag, then refresh.
        if (transitioning) throw IllegalArgumentException("Updated screen during screen transition")
        transitioning = true
        currentScreen.clearPending()
        if (currentScreen.isInteractive) {
            currentScreen.detach()
        }
        currentScreen = screen
        applyScreenState()
        if (screen.isInteractive) {
            screen.attach()
        }
        // The flag is cleared before refresh, so a switch started from inside refresh does not
        // throw.
        transitioning = false
        currentScreen.refresh()
    }

    /**
     * Example: if the requested screen's index equals the current one, switchToHomeScreen returns
     * false and changes nothing, while forceHomeScreen runs the full transition anyway.
     */
    fun switchScreen(screen: AbstractLauncherItem, fully: Boolean = false): Boolean {
        if (!fully && (screenLocked || currentScreen.index == screen.index)) {
            return false
        }
        transitionTo(screen)
        return true
    }

    private fun collectSelectableItems(): List<BlacklistEntry> {
        val filter = launcher.getLauncherState().getItemFilter()
        // The initial capacity only reserves room based on the filter's current count; it does not
        // limit how many entries are collected.
        val items = ArrayList<BlacklistEntry>(filter.getItems().size)
        itemAdapter.items.forEach { item ->
            if (item is BindableItem) {
                val entry = item.getEntry()
                // Only BindableItem entries that the filter allows are kept, each at most once.
                if (filter.isAllowed(entry) && !items.contains(entry)) {
                    items.add(entry)
                }
            }
        }
        return items

    }
}
