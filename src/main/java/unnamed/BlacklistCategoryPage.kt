/*
 * Builds the blacklist settings page: loading runs a LoadEntriesAction, and reloadItems sorts the
 * hidden-apps store's entries, adds a header plus one row per entry to a ScrollBarAdapter,
 * installs the built items and passes the adapter's changes to updateAllItems. Resuming refreshes
 * the transition state.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.scrollbar.ScrollBarAdapter
import dralalio.launcher.util.IconButtonItem
import java.util.Collections

class BlacklistCategoryPage(appContext: AppContext) : BasePageFragment(
		appContext,
		2,
		arrayOf(9),
		null
) {
	override val icon: IconButtonItem
			= IconButtonItem(context, R.drawable.ic_add_white_24dp)

	override val header = SettingsStore.load(appContext.getPreferences())

	override val title: CharSequence
			= context.getText(R.string.category_blacklist)

	override fun applyDefaults(): Boolean {
		// Reports success after switching to the widget screen with flags 2.
		appContext().switchToWidgetScreen().setFlags(2)
		return true
	}

	override fun onResume() {
		super.onResume()
		appContext().transitionState.update()
	}

	override fun onLoad() {
		super.onLoad()
		runAction(
				LoadEntriesAction(appContext(), this)
		)
	}

	override fun reloadItems(): Boolean {
		val store = appContext().hiddenAppsStore

		val list = store.delegate.entries
		Collections.sort(
				list,
				BlacklistEntry.comparator(appContext())
		)

		val adapter = ScrollBarAdapter(appContext(), list.size)
		// The header is added before any row, so it stays first whatever the sort order.
		adapter.addItem(BlacklistHeaderItem(appContext(), appContext().homeScreen.header))
		for (entry in list) {
			adapter.addItem(
					BlacklistRowItem(
							appContext(),
							0,
							entry
					)
			)
		}
		setItems(adapter.build())
		updateAllItems(adapter.changes())
		return true
	}
}
