/*
 * Exercises the hidden-apps page and its store. Apps marked hidden leave the home list and appear
 * under a header on the page. Rows bind labels and start their app on click, and closing the store
 * closes its delegate and empties its entries.
 */
package dralalio.launcher.ui

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ItemId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BlacklistCategoryPage
import unnamed.BlacklistRowItem
import unnamed.ItemAdapter
import unnamed.SourceStatus
import unnamed.WidgetScreen

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private val store get() = app.hiddenAppsStore

    /**
     * Builds the id from the label exactly as given, without the lowercasing that Phone.install
     * applies, so callers pass lowercase labels: hide("alpha") matches the app installed as
     * "Alpha".
     */
    private fun hide(vararg labels: String) = labels.forEach { store.setHidden(ItemId("app.$it/app.$it.Main"), true) }

    @Test
    fun pageListsTheHiddenAppsUnderItsHeader() {
        Phone.install("zed", "Alpha", "Mid")
        hide("zed", "alpha")
        val activity = Phone.start().get()
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)
        val homeIcon = fab.drawable
        // The two hidden apps are gone from home, which keeps only the Launcher row and Mid.
        assertEquals(listOf("Launcher", "Mid"), Phone.rows(activity))
        app.navigator.switchScreen(BlacklistCategoryPage(app))
        shadowOf(Looper.getMainLooper()).idle()
        // The page shows a header and then the hidden apps ordered without regard to case, so
        // Alpha comes before zed.
        assertEquals(listOf(activity.getString(R.string.blacklist_header), "Alpha", "zed"), Phone.rows(activity))
        assertEquals(listOf("Alpha", "zed"), store.entries.map { it.name })
        assertEquals("Hidden apps", activity.findViewById<TextView>(R.id.toolbar_text).text.toString())
        assertTrue(fab.drawable !== homeIcon && fab.isOrWillBeShown)
        app.navigator.resumeCurrentScreen()
        assertEquals(2, app.transitionState.screenId)
        // The current screen is cast both to the page type and to WidgetScreen, so it must be
        // both; after applyDefaults its flags read 2.
        assertTrue((app.navigator.getCurrentScreen() as BlacklistCategoryPage).applyDefaults())
        assertEquals(2, (app.navigator.getCurrentScreen() as WidgetScreen).flags)
    }

    @Test
    fun emptyListShowsOnlyTheHeader() {
        Phone.install("Alpha")
        hide("alpha")
        // Unhiding again leaves no hidden app, so the page shows only its header.
        store.setHidden(ItemId("app.alpha/app.alpha.Main"), false)
        val activity = Phone.start().get()
        app.navigator.switchScreen(BlacklistCategoryPage(app))
        assertEquals(listOf(activity.getString(R.string.blacklist_header)), Phone.rows(activity))
    }

    @Test
    fun rowsBindTheLabelUnlessFlagFourIsSet() {
        Phone.install("Alpha")
        Phone.start()
        val row = app.navigator.itemAdapter.items[0] as BlacklistRowItem
        val holder = ItemAdapter.TextViewHolder(TextView(app.context))
        row.onBindViewHolder(holder)
        assertEquals("Alpha", holder.textView.text.toString())
        app.itemFactory!!.wrap(row).onBindViewHolder(holder)
        // The wrapped item binds an empty label into the same holder.
        assertEquals("", holder.textView.text.toString())
        try {
            // A plain ViewHolderBase over a FrameLayout is rejected with IllegalArgumentException.
            row.onBindViewHolder(ItemAdapter.ViewHolderBase(FrameLayout(app.context)))
            throw AssertionError()
        } catch (e: IllegalArgumentException) {
        }
        // bindItemView sets up the click, and clicking starts an activity in the row's package.
        row.bindItemView(holder, holder.itemView)
        holder.itemView.performClick()
        assertEquals("app.alpha", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun storeForwardsToItsDelegate() {
        Phone.install("Alpha")
        hide("alpha")
        Phone.start()
        app.navigator.switchScreen(BlacklistCategoryPage(app))
        assertEquals(SourceStatus.OPEN, store.getSource())
        // Closing the store reports CLOSED on its delegate and empties its entries.
        store.close()
        assertEquals(SourceStatus.CLOSED, store.delegate.getSource())
        assertTrue(store.entries.isEmpty())
    }
}
