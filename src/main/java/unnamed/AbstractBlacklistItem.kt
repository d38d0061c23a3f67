/*
 * Shows a blacklist entry as a text row: the holder's label gets the entry's name unless
 * itemFlags() has bit 4 set, then the entry binds itself to the holder, and to the view after the
 * base view binding.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.AppContext
import dralalio.launcher.scrollbar.SwipeState
import dralalio.launcher.util.ItemIds
import unnamed.ItemAdapter.TextViewHolder

abstract class AbstractBlacklistItem(
		appContext: AppContext,
		type: Int,
		override val item: BlacklistEntry,
		id: Long = ItemIds.idOf(item),
		override val swipeState: SwipeState = item.swipeState
)
	: BaseListItem(appContext, type, id), BindableItem
{
	override var flags: Int = 4
	protected set

	override fun onBindViewHolder(holder: ItemAdapter.ViewHolderBase) {
		// Throws IllegalArgumentException for any other holder type.
		require(holder is TextViewHolder)
		// bit 4 hides the label text
		holder.textView.text = if (0 != itemFlags() and 4)
				""
		else {
			item.name
		}

		item.bind(holder)
	}

	override fun bindItemView(holder: ItemAdapter.ViewHolderBase, view: View) {
		super.bindItemView(holder, view)
		item.bindView(appContext(), view, this)
	}

	override fun toString(): String
			= "BBPvwTSzdfsHSH0(JBPvwTSzdfs=${item})"
}
