/*
 * Base for launcher items that keep a list of child list items, a pending flag and scroll
 * listeners, and that connect to the shared AppContext services. attach registers the item once
 * and updates the item tree. refresh clears its selection, subscribes it to the event router and
 * gives the children to the screen manager. detach undoes the tree, registry and router steps.
 * Equality rests on index alone, and most hooks return false or null or do nothing.
 */
package unnamed

import android.content.Context
import dralalio.launcher.core.AppContext
import dralalio.launcher.scrollbar.ScrollBarAdapter
import dralalio.launcher.util.IconButtonItem
import dralalio.launcher.util.ItemId
import dralalio.launcher.util.LauncherEvents
import java.util.Objects

abstract class AbstractLauncherItem protected constructor(
    private val core: AppContext,
    val index: Int,
    values: Array<Int?>,
    parent: AbstractLauncherItem? = core.screenManager!!.getCurrentScreen()
) : AbstractItemData(values), LauncherEvents.EventListener {
    var children: MutableList<BaseListItem> = ArrayList()
        protected set

    protected val manager: LauncherScreenManager = core.screenManager!!
    private val parent: AbstractLauncherItem?
    private var pending = false
    var listeners: MutableList<ScrollBarAdapter.ScrollListener?> = mutableListOf()
        protected set
    private val enabled = true

    protected open val self: AbstractLauncherItem
        get() = this

    protected val childrenInternal: MutableList<BaseListItem>
        get() = children

    protected val isPending: Boolean
        get() = pending

    fun markPending() {
        pending = true
    }

    open fun clearPending() {
        pending = false
    }

    open val isInteractive: Boolean
        get() = true

    fun isRegistered() = core.listenerRegistry!!.isRegistered(this)

    val isManaged: Boolean
        get() = manager.isItemDragEnabled(this)

    // Rewraps blacklisted children whose item id is in the given list.
    fun replaceItems(ids: MutableList<ItemId>) {
        // This is read once, before the loop, so the drag setting at the start decides for every
        // matching child whether the manager also drops it.
        val reviewMode = this.isManaged
        val size = children.size
        var removed = 0
        for (i in 0..<size) {
            val v = children[i]
            if (v is AbstractBlacklistItem) {
                // Only blacklist children whose id is in ids are touched, and an empty list
                // changes nothing.
                if (ids.contains(v.item.id)) {
                    children[i] = core.itemFactory!!.wrap(v)
                    if (reviewMode) {
                        // The manager's list shrinks by one with each removal while children keeps
                        // its size, so the index is shifted back by the number removed so far. For
                        // example, matches at 2 and 5 remove manager positions 2 and then 4.
                        manager.removeItemAt(i - removed++)
                    }
                }
            }
        }
    }

    open fun attach() {
        // Registration is skipped when the item is already registered, so repeated attach calls do
        // not register it twice, while the tree update runs every time.
        if (!isRegistered()) {
            core.listenerRegistry!!.register(this)
        }
        core.itemTree!!.update(this, false)
    }

    open fun refresh() {
        core.selectionStore!!.setSelected(self, false)
        core.eventRouter!!.subscribe(this)
        manager.setItems(children)
    }

    open fun detach() {
        core.itemTree!!.remove(this)
        core.listenerRegistry!!.unregister(this)
        core.eventRouter!!.unsubscribe(this)
    }

    open val isVisible: Boolean
        get() {
            if (parent != null) {
                // With a parent, visibility is whatever switchScreen returns for that parent; an
                // item without a parent uses the current screen's visibility.
                return manager.switchScreen(parent)
            } else {
                return manager.isCurrentScreenVisible
            }
        }

    open val isFolder: Boolean
        get() = false

    open fun onAttached() {
    }

    open fun onDetached() {
    }

    override fun receive(event: LauncherEvents) {
    }

    open val header: SettingsStore? = null

    open val isSelected: Boolean
        get() = false

    open fun canMoveTo(from: Int, to: Int): Boolean {
        return false
    }

    protected open fun canRemove(): Boolean {
        return false
    }

    open val title: CharSequence? = null

    open val icon: IconButtonItem? = null

    /**
     * Two items are equal when their index matches, whatever their subclass or children. hashCode
     * hashes the same index to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is AbstractLauncherItem) {
            return false
        } else {
            return this.index == other.index
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(this.index)
    }

    override fun toString(): String {
        return "HgT4yRizR+0/fg: " + this.index
    }

    init {
        this.parent = parent
    }

    protected val coreAccess: AppContext
        get() = core

    protected val context: Context
        get() = core.context

    open fun isEnabled(): Boolean {
        return enabled
    }
}
