/*
 * List rows for the launcher and the adapter that shows them. BlacklistEntry is one launchable
 * activity: installed builds the entries from the package manager and sorts them by label in the
 * current locale, and BlacklistRowItem wraps one entry for display. ItemAdapter holds the current
 * rows, binds each through its item's onBindViewHolder and bindItemView, and gets scrollbar, color
 * and edit settings through the ScrollbarAdapter interface. LayoutHelper lets a row be dragged
 * when the drag policy allows it and passes accepted moves to the navigator.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.Notifications
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.scrollbar.SwipeState
import dralalio.launcher.util.ItemId
import dralalio.launcher.util.LayoutMetrics
import java.text.Collator

/**
 * type becomes the adapter's view type; flags is 0 unless a subclass overrides it.
 */
abstract class BaseListItem(private val app: AppContext, val type: Int, val id: Long) {
    open val flags: Int get() = 0

    fun appContext(): AppContext = app
    fun getContext(): Context = app.context
    fun itemFlags(): Int = flags
    /**
     * Default binding goes through bindView, so a subclass can override either method.
     */
    open fun onBindViewHolder(holder: ItemAdapter.ViewHolderBase) = bindView(holder)
    open fun bindView(holder: ItemAdapter.ViewHolderBase) {}
    open fun bindItemView(holder: ItemAdapter.ViewHolderBase, view: View) {}
}

interface BindableItem {
    val item: BlacklistEntry
    val swipeState: SwipeState
    val flags: Int
    fun getEntry(): BlacklistEntry = item
}

interface SwipeableItem {
    fun isSwipeable(): Boolean
}

interface DraggableItem {
    fun getEntry(): BlacklistEntry
    fun resetDrag()
}

interface SelectableItem {
    fun getEntry(): BlacklistEntry
    fun isSelectable(): Boolean
}

interface ViewItem {
    fun attachView(view: View?)
}

/**
 * One row for an app: on the home list, in search and on the hidden-apps page.
 */
class BlacklistRowItem(app: AppContext, type: Int, entry: BlacklistEntry) : AbstractBlacklistItem(app, type, entry),
    SwipeableItem, DraggableItem, SelectableItem, NotificationItem {
    init {
        flags = 0
    }

    override fun getEntry() = item
    override fun isSwipeable() = true
    override fun resetDrag() = swipeState.reset()
    override fun isSelectable() = true
    /**
     * component!! relies on the intent naming a component; entries built by installed always set
     * one.
     */
    override fun getNotifications(): Notifications = appContext().notificationHelper.forPackage(item.intent.component!!.packageName)
}

/**
 * One launchable app; tapping it starts it.
 */
class BlacklistEntry(val name: String, val id: ItemId, val intent: Intent) {
    /**
     * Each entry keeps its own swipe offset, and bind copies it to the row's horizontal
     * translation.
     */
    val swipeState = SwipeState()

    fun bind(holder: ItemAdapter.ViewHolderBase) { holder.itemView.translationX = swipeState.offset }

    /**
     * Setting the click listener replaces any earlier one on the view.
     */
    fun bindView(app: AppContext, view: View, item: BaseListItem) = view.setOnClickListener { handleTap(app, view, item, null) }

    fun handleTap(app: AppContext, view: View?, item: BaseListItem?, extra: Any?) =
        app.context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /**
     * Equality and hash use only the id, so two entries for the same component are equal even if
     * their labels differ.
     */
    override fun equals(other: Any?) = other is BlacklistEntry && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = name

    companion object {
        fun comparator(app: AppContext): Comparator<BlacklistEntry> {
            // Collation follows the first configured locale, so labels sort in that language's
            // order, not by raw character codes.
            val collator = Collator.getInstance(app.context.resources.configuration.locales[0])
            return Comparator { a, b -> collator.compare(a.name, b.name) }
        }

        fun installed(app: AppContext): List<BlacklistEntry> {
            val pm = app.context.packageManager
            // Queries MAIN/LAUNCHER activities with no flags, and each result gets its own
            // explicit intent.
            return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).map {
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(it.activityInfo.packageName, it.activityInfo.name)
                // The id is the flattened component name (package/class), which is unique for each
                // activity.
                BlacklistEntry(it.loadLabel(pm).toString(), ItemId(intent.component!!.flattenToString()), intent)
            }.sortedWith(comparator(app))
        }
    }
}

abstract class AbstractItemData(val values: Array<Int?>)

/**
 * Drags rows up and down while the manager allows the move.
 */
class LayoutHelper(dragDirs: Int, swipeDirs: Int, private val adapter: ItemAdapter) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        // adapterPosition is -1 for a holder that is being removed, so that case skips the lookup.
        // Rows the policy allows can move up and down; the others get the constructor's
        // directions.
        return if (position >= 0 && adapter.app.dragPolicy.isItemDragEnabled(adapter.items[position]))
            ItemTouchHelper.UP or ItemTouchHelper.DOWN else super.getDragDirs(recyclerView, viewHolder)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        // Returning false tells ItemTouchHelper that the move did not happen.
        if (!adapter.app.navigator.canMoveItem(from, to)) return false
        adapter.app.navigator.moveItem(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}

class ItemAdapter(val app: AppContext) : RecyclerView.Adapter<ItemAdapter.ViewHolderBase>(), ScrollbarAdapter {
    /**
     * Rows in display order, indexed by adapter position.
     */
    val items: MutableList<BaseListItem> = ArrayList()
    var sections: List<String> = emptyList()
        private set
    var scrollbarVisible = false
        private set
    var showSettingsHint = false
        private set
    var editing = false
        private set
    private var textColor = 0

    open class ViewHolderBase(view: View) : RecyclerView.ViewHolder(view)

    class TextViewHolder(view: View) : ViewHolderBase(view) {
        val textView = view as TextView
    }

    override fun getItemCount() = items.size
    /**
     * Each item's type is used as the view type, but every type is created as a TextViewHolder
     * from the same layout.
     */
    override fun getItemViewType(position: Int) = items[position].type
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextViewHolder(parent.inflate(R.layout.item_text))

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        // The color is set before the item binds, so a color set by the item itself wins.
        if (textColor != 0) (holder as? TextViewHolder)?.textView?.setTextColor(textColor)
        items[position].onBindViewHolder(holder)
        items[position].bindItemView(holder, holder.itemView)
    }

    fun submit(list: List<BaseListItem>) {
        replaceAll(list)
        // The toolbar is updated for the current screen after every submit.
        app.toolbarModel.update(app.navigator.getCurrentScreen())
    }

    fun replaceAll(list: List<BaseListItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun moveItem(from: Int, to: Int) {
        // Removes, then inserts at the target: moving 1 to 3 in [a,b,c,d] gives [a,c,d,b], which
        // matches notifyItemMoved(1, 3).
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }

    fun notifyChanged(index: Int) = notifyItemChanged(index)
    fun notifyPayloadChanged(index: Int, payload: Int) = notifyItemChanged(index, payload)
    fun notifyRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)
    override fun refresh() = notifyDataSetChanged()
    override fun setSections(sections: List<String>) { this.sections = sections }
    override fun setScrollbarVisible(visible: Boolean) { scrollbarVisible = visible }
    override fun setShowSettingsHint(show: Boolean) { showSettingsHint = show }
    override fun setEditing(editing: Boolean) { this.editing = editing }
    /**
     * Any change in metrics rebinds every row.
     */
    override fun onMetricsChanged(metrics: LayoutMetrics) = notifyDataSetChanged()

    override fun reset() {
        editing = false
        // Leaves edit mode first, then has the navigator rebuild the model from the current
        // screen.
        app.navigator.updateModelFromScreen()
    }

    override fun setColors(scheme: Int, textColor: Int) {
        this.textColor = textColor
        // Rebinds every row so that visible rows get the new text color.
        notifyDataSetChanged()
    }
}
