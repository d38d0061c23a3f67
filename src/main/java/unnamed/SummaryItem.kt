/*
 * Builds a list row whose text is fixed at construction from the index, then copies that text into
 * a text view holder when bound.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.util.SummaryKinds
import dralalio.launcher.util.SwitchCaseException

class SummaryItem(
    context: AppContext,
    index: Int
) : BaseListItem(context, 14, SummaryKinds.forIndex(index)) {
    /**
     * The text is resolved once, after the superclass constructor has already used
     * SummaryKinds.forIndex. Any index other than 1 to 4 throws SwitchCaseException, so the item
     * is never created.
     */
    private val text: String = when (index) {
        2 -> getContext().getString(R.string.category_favorites_description_edit)
        3 -> getContext().getString(R.string.category_suggestions_description_edit)
        4 -> getContext().getString(R.string.app_options_music_summary)
        1 -> getContext().getString(
            R.string.add_favorites_text,
            getContext().getString(R.string.add_to_favorites_explanation),
            getContext().resources.getQuantityString(
                R.plurals.add_favorites_recommendation_count,
                8,
                8
            )
        )
        else -> throw SwitchCaseException(index)
    }

    override fun bindView(holder: ItemAdapter.ViewHolderBase) {
        // Binding to any other holder type throws IllegalArgumentException.
        require(holder is ItemAdapter.TextViewHolder)
        holder.textView.text = text
    }
}
