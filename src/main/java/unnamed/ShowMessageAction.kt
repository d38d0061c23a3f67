/*
 * Shows a dialog with the stored title and message, using the context of the fragment given at
 * construction rather than the invoke argument.
 */
package unnamed

import dralalio.launcher.util.Dialogs

class ShowMessageAction(
    private val fragment: PurchaseFragment,
    private val title: String,
    private val message: String
) : Function1<PurchaseFragment, Unit> {
    override fun invoke(fragments: PurchaseFragment) {
        Dialogs.show(fragment.context, this.title, this.message)
    }
}
