/*
 * Base page behavior and the loading of the hidden-apps page. BasePageFragment runs onLoad right
 * after attach and onResume when it is attached. setItems replaces the page's children and gives
 * the same list to the manager. LoadEntriesAction refills the hidden-apps store from the installed
 * apps and then asks the page to reload, so reloadItems sees the new entries.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.util.ItemId

/**
 * A screen page: loads when attached, fills its children in reloadItems.
 */
abstract class BasePageFragment(
    private val app: AppContext,
    index: Int,
    values: Array<Int?>,
    parent: AbstractLauncherItem?
) : AbstractLauncherItem(app, index, values, parent) {
    fun appContext(): AppContext = app
    open fun applyDefaults(): Boolean = false
    open fun onLoad() {}
    open fun onResume() {}
    abstract fun reloadItems(): Boolean
    fun runAction(action: Runnable) = action.run()

    fun setItems(items: List<BaseListItem>) {
        // The page and the manager share one new list, so later changes to the caller's list reach
        // neither.
        children = items.toMutableList()
        manager.setItems(children)
    }

    fun updateAllItems(items: List<ItemId>) = manager.updateAllItems(items)

    override fun attach() {
        // super.attach runs first, so the page is attached before onLoad runs.
        super.attach()
        onLoad()
    }

    override fun onAttached() = onResume()
}

/**
 * Loads the hidden apps into the store, then has the page show them.
 */
class LoadEntriesAction(private val app: AppContext, private val page: BasePageFragment) : Runnable {
    override fun run() {
        val store = app.hiddenAppsStore
        // Clearing first keeps entries from earlier runs from piling up.
        store.entries.clear()
        store.entries.addAll(BlacklistEntry.installed(app).filter { store.isHidden(it.id) })
        page.reloadItems()
    }
}

/**
 * A header row with view type 1 and id -1; binding it casts the holder to TextViewHolder.
 */
class BlacklistHeaderItem(app: AppContext, private val settings: SettingsStore?) : BaseListItem(app, 1, -1) {
    override fun bindView(holder: ItemAdapter.ViewHolderBase) {
        (holder as ItemAdapter.TextViewHolder).textView.setText(R.string.blacklist_header)
    }
}

class TransitionState(private val app: AppContext) {
    var screenId = 0
        private set

    fun update() {
        // A snapshot of the current screen id that changes only when update is called.
        screenId = app.navigator.getCurrentScreenId()
    }
}
