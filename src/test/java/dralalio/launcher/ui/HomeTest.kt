/*
 * Covers the home list and the navigator that moves between screens. It checks which apps are
 * listed and in what order, and how the FAB, back, flings, intents and actions switch screens. It
 * also checks when the navigator refuses a switch and how the edit screen reorders and removes
 * rows. Each test installs its own apps, starts the activity, and then works through app.navigator
 * and its item adapter.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ItemId
import dralalio.launcher.util.ScreenStateStore
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BlacklistRowItem
import unnamed.EditScreen
import unnamed.HiddenAppsStore
import unnamed.InfoTestScreen
import unnamed.SummaryItem
import unnamed.WidgetScreen

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private val nav get() = app.navigator

    @Test
    fun startsAndStopsThroughTheHomeIntent() {
        Phone.install("Maps")
        val controller = Phone.start()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recycler_view).visibility)
        assertTrue(activity.findViewById<View>(R.id.large_fab).isShown)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrim_view_top).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun homeListsVisibleAppsByLabelAndStartsThem() {
        Phone.install("maps", "Camera", "Secret")
        app.getPreferences().edit().putStringSet(HiddenAppsStore.KEY, setOf("app.secret/app.secret.Main")).apply()
        val activity = Phone.start().get()
        // The hidden component is left out and a Launcher row is added; ordering ignores case, so
        // lowercase maps comes after Launcher.
        assertEquals(listOf("Camera", "Launcher", "maps"), Phone.rows(activity))
        // The first child is Camera, so the click must start app.camera's Main activity.
        activity.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(0).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("app.camera/app.camera.Main", started.component!!.flattenToString())
    }

    @Test
    fun navigationBetweenScreens() {
        Phone.install("Maps")
        val controller = Phone.start()
        val activity = controller.get()
        val fab = activity.findViewById<View>(R.id.large_fab)
        fab.performClick()
        // A FAB click moves to screen 5 and visibleScreenId follows; back returns to screen 1, and
        // a fling up returns true and opens screen 5 again.
        assertEquals(5, nav.getCurrentScreenId())
        assertEquals(5, ScreenStateStore.visibleScreenId)
        activity.onBackPressed()
        assertEquals(1, nav.getCurrentScreenId())
        assertTrue(nav.onFlingUp())
        assertEquals(5, nav.getCurrentScreenId())
        nav.switchToHomeScreen()
        activity.handleAction(44, null)
        assertTrue(nav.getCurrentScreen() is WidgetScreen)
        nav.getCurrentScreen().detach()
        // Detaching the current screen unregisters it; a new MAIN intent then brings back screen
        // 1, registered again.
        assertFalse(nav.getCurrentScreen().isRegistered())
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(1, nav.getCurrentScreenId())
        assertTrue(nav.getCurrentScreen().isRegistered())
        nav.onFabLongPress()
        assertTrue(nav.getCurrentScreen() is EditScreen)
    }

    @Test
    fun focusedHomeIntentScrollsToTheTop() {
        Phone.install(*Array(40) { "App $it" })
        val controller = Phone.start()
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)!!
        Phone.rows(controller.get())
        list.scrollToPosition(30)
        Phone.rows(controller.get())
        controller.windowFocusChanged(true).newIntent(Intent(Intent.ACTION_MAIN))
        Phone.rows(controller.get())
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun managerRefusalsAndFully() {
        Phone.install("Maps")
        Phone.start()
        val home = nav.getHomeScreen()
        // Switching to the screen already shown returns false, while forceHomeScreen succeeds
        // anyway.
        assertFalse(nav.switchToHomeScreen())
        assertTrue(nav.forceHomeScreen())
        nav.setLocked(true)
        // Once locked, normal switches are refused, but fully = true still goes through.
        assertFalse(nav.switchToWidgetScreen())
        assertTrue(nav.switchScreen(WidgetScreen(app), fully = true))
        nav.setLocked(false)
        assertTrue(nav.switchScreen(home))
        // Two separately built WidgetScreens compare equal, so screen equality here does not
        // depend on identity.
        assertEquals(WidgetScreen(app), WidgetScreen(app))
        assertFalse(home == nav.getOverlayScreen())
    }

    @Test
    fun editingMovesRowsAndTracksEntries() {
        Phone.install("A", "B", "C")
        Phone.start()
        val adapter = nav.itemAdapter
        // Rows can be moved only on the edit screen, and never onto their own position.
        assertFalse(nav.canMoveItem(0, 1))
        nav.switchToEditScreen()
        assertTrue(nav.canMoveItem(0, 1))
        assertFalse(nav.canMoveItem(1, 1))
        nav.moveItem(0, 1)
        // Moving index 0 to 1 swaps A and B, and the Launcher row stays last.
        assertEquals(listOf("B", "A", "C", "Launcher"), nav.getActiveItems().map { it.name })
        val first = adapter.items[0] as BlacklistRowItem
        first.swipeState.offset = 30f
        nav.handleItemRemoval(first)
        // Handling the removal resets the row's swipe offset from 30 back to 0.
        assertEquals(0f, first.swipeState.offset)
        nav.updateSelection()
        assertEquals(4, app.getLauncherState().getItemFilter().getItems().size)
        nav.getCurrentScreen().replaceItems(mutableListOf(first.item.id))
        // Replacing with the first row's id drops that one row, taking 4 to 3; an id that matches
        // nothing leaves the count unchanged.
        assertEquals(3, adapter.items.size)
        app.notificationHelper.forPackage("app.c").keys.add(7L)
        nav.updateNotificationBadges(7L)
        nav.getCurrentScreen().replaceItems(mutableListOf(ItemId("none")))
        assertEquals(3, adapter.items.size)
    }

    @Test
    fun editDropsEachMatchedRow() {
        Phone.install("A", "B", "C")
        Phone.start()
        nav.switchToEditScreen()
        nav.getCurrentScreen().replaceItems(mutableListOf(ItemId("app.a/app.a.Main"), ItemId("app.c/app.c.Main")))
        // Every matched id removes its row, so two ids leave only B and Launcher.
        assertEquals(listOf("B", "Launcher"), nav.getActiveItems().map { it.name })
    }

    @Test
    fun infoTestListsTheSummaries() {
        Phone.install("Maps")
        val activity = Phone.start().get()
        nav.switchScreen(InfoTestScreen(app))
        val rows = Phone.rows(activity)
        // The info test screen shows four rows, and row 1 is the favourites edit description.
        assertEquals(4, rows.size)
        assertEquals(activity.getString(R.string.category_favorites_description_edit), rows[1])
        assertTrue(rows[0].endsWith("We recommend 8 favorites."))
        try {
            // SummaryItem must reject 5 with a SwitchCaseException; reaching the next line means
            // it did not, and the AssertionError fails the test.
            SummaryItem(app, 5)
            throw AssertionError()
        } catch (e: SwitchCaseException) {
        }
    }
}
