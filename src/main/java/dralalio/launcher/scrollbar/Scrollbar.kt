/*
 * Types for the app list's scrollbar: the contract the list adapter implements, the container view
 * that stores scrollbar margins, and a builder for a page's rows. ScrollbarAdapter extends
 * LayoutMetrics.Listener, so a registered adapter also receives metric changes.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import dralalio.launcher.core.AppContext
import dralalio.launcher.util.ItemId
import dralalio.launcher.util.LayoutMetrics
import unnamed.BaseListItem
import unnamed.BindableItem

interface ScrollbarAdapter : LayoutMetrics.Listener {
    fun setSections(sections: List<String>)
    fun setScrollbarVisible(visible: Boolean)
    fun setShowSettingsHint(show: Boolean)
    fun refresh()
    fun setEditing(editing: Boolean)
    fun reset()
    fun setColors(scheme: Int, textColor: Int)
}

/**
 * Holds the list and keeps the scrollbar clear of the scrims.
 */
class ScrollbarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Both margins are set together by setScrollbarMargins and can only be changed through it.
     */
    var scrollbarTop = 0
        private set
    var scrollbarBottom = 0
        private set

    fun setScrollbarMargins(top: Int, bottom: Int) {
        scrollbarTop = top
        scrollbarBottom = bottom
    }
}

class ScrollbarHandle(context: Context, attrs: AttributeSet?) : View(context, attrs)

class SwipeState {
    var offset = 0f

    fun reset() { offset = 0f }
}

/**
 * Collects a page's rows; changes() gives the ids of the apps among them.
 */
class ScrollBarAdapter(private val app: AppContext, size: Int) {
    interface ScrollListener

    /**
     * Capacity size + 1 holds one row beyond size without the list growing.
     */
    private val items = ArrayList<BaseListItem>(size + 1)

    fun addItem(item: BaseListItem) = items.add(item)
    /**
     * Returns the backing list itself, so rows added afterwards show up in it.
     */
    fun build(): List<BaseListItem> = items
    /**
     * Only bound items count; rows that are not BindableItem, or have no item, are skipped.
     */
    fun changes(): List<ItemId> = items.mapNotNull { (it as? BindableItem)?.item?.id }
}
