/*
 * Screens the navigator switches between, each an AbstractLauncherItem with its own index.
 * HomeScreen and SearchScreen rebuild their children on every refresh from the installed apps
 * minus the hidden ones, and wrap each app in a BlacklistRowItem; SearchScreen also keeps only
 * labels that contain its query. EditScreen starts from a copy of the home screen's children and
 * allows any move, and SelectCustomIconScreen opens the custom-icon search when its search field
 * gets focus.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.util.IconButtonItem
import dralalio.launcher.util.ItemId

/**
 * The screen the manager starts on, before the home screen exists.
 */
class ScreenController(app: AppContext) : AbstractLauncherItem(app, 0, arrayOf(), null)

/**
 * Lists the installed launchable apps that are not hidden.
 */
class HomeScreen(app: AppContext, private val adapter: ItemAdapter) : AbstractLauncherItem(app, 1, arrayOf()) {
    override val icon: IconButtonItem? = IconButtonItem(app.context, R.drawable.ic_search_white_24dp)
    override val title: CharSequence?
        get() = if (coreAccess.getPreferences().getBoolean(TOOLBAR_MODE, false)) context.getText(R.string.app_name) else null

    override fun refresh() {
        // Reads the package manager and preferences each time, so a refresh picks up installs and
        // changes to hidden apps.
        children = visibleApps(coreAccess).mapTo(ArrayList()) { BlacklistRowItem(coreAccess, 0, it) }
        super.refresh()
    }

    /**
     * Every attach rebuilds the list.
     */
    override fun onAttached() = refresh()

    fun setItems(items: List<ItemId>) {
        replaceItems(items.toMutableList())
        // After replacing the items, tells the adapter to redraw every row.
        adapter.refresh()
    }

    companion object {
        const val TOOLBAR_MODE = "dralalio.launcher.key.TOOLBAR_MODE"

        fun visibleApps(app: AppContext) = BlacklistEntry.installed(app).filterNot { app.hiddenAppsStore.isHidden(it.id) }
    }
}

class OverlayScreen(app: AppContext, home: HomeScreen) : AbstractLauncherItem(app, 3, arrayOf(), home) {
    fun setItems(items: List<ItemId>) = replaceItems(items.toMutableList())
}

class WidgetScreen(app: AppContext) : AbstractLauncherItem(app, 4, arrayOf()) {
    override val title: CharSequence = app.context.getText(R.string.widgets)
    var flags = 0
        private set

    fun setFlags(flags: Int) {
        this.flags = flags
    }
}

/**
 * The home list in drag mode: rows can be moved.
 */
class EditScreen(app: AppContext) : AbstractLauncherItem(app, 6, arrayOf()) {
    override val title: CharSequence = app.context.getText(R.string.edit)

    init {
        // A copy, so moves made here leave the home screen's list unchanged.
        children = manager.getHomeScreen().children.toMutableList()
    }

    /**
     * Every move is allowed on this screen.
     */
    override fun canMoveTo(from: Int, to: Int) = true
}

class FolderScreen(app: AppContext) : AbstractLauncherItem(app, 7, arrayOf()) {
    override val title: CharSequence = app.context.getText(R.string.folder)
}

class InfoTestScreen(app: AppContext) : AbstractLauncherItem(app, 8, arrayOf()) {
    override val title: CharSequence = "Info test"

    init {
        // Four SummaryItems, numbered 1 to 4.
        children = (1..4).mapTo(ArrayList()) { SummaryItem(app, it) }
    }
}

/**
 * Lists the visible apps whose label contains the query, ignoring case.
 */
open class SearchScreen(app: AppContext, index: Int = 5) : AbstractLauncherItem(app, index, arrayOf()) {
    private var query = ""
    override val title: CharSequence = app.context.getText(R.string.search)

    override fun refresh() {
        // contains with an empty query matches every label, so an empty search lists all visible
        // apps.
        children = HomeScreen.visibleApps(coreAccess).filter { it.name.contains(query, ignoreCase = true) }
            .mapTo(ArrayList()) { BlacklistRowItem(coreAccess, 0, it) }
        super.refresh()
    }

    fun isQueryEmpty() = query.isEmpty()

    fun setQuery(query: String) {
        this.query = query
        // Every change to the query rebuilds the list.
        refresh()
    }
}

/**
 * The same search as SearchScreen, with index 12.
 */
class SearchCustomIconsScreen(app: AppContext) : SearchScreen(app, 12)

class SelectCustomIconScreen(app: AppContext) : AbstractLauncherItem(app, 11, arrayOf()) {
    /**
     * A new search screen is built each time the field gets focus.
     */
    fun onSearchFocused() = manager.switchScreen(SearchCustomIconsScreen(coreAccess))
}
