/*
 * Runs the search toolbar and its slash commands. Plain queries filter and launch apps, while
 * queries starting with a slash change preferences, screens, dialogs and widgets. Three apps are
 * installed before each test. submit opens search, submits the text and reports whether the
 * command was accepted, so tests chain commands and then check preferences, the navigator or
 * started intents.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.InfoTestScreen
import unnamed.WidgetEntry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private val prefs get() = app.getPreferences()
    private lateinit var activity: HomeActivity
    private lateinit var search: SearchView

    @Before
    fun start() {
        Phone.install("Maps", "Camera", "Mail")
        activity = Phone.start().get()
        search = activity.findViewById(R.id.toolbar_search_view)!!
    }

    private fun submit(query: String): Boolean {
        // Clears earlier toasts first, so a toast from a previous command cannot count for this
        // one.
        ShadowToast.reset()
        app.navigator.openSearch()
        search.setQuery(query, true)
        idle()
        // True only when the latest toast equals the text that accepted commands show; unknown
        // commands in proAndFallThrough give false.
        return ShadowToast.getTextOfLatestToast() == "\uD83D\uDCA1"
    }

    /**
     * With the default of zero seconds only tasks already due run; larger values let delayed work
     * run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Returns null once every started intent has been read, which the fall-through test relies on.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun searchFiltersSubmitsAndCloses() {
        activity.findViewById<View>(R.id.large_fab).performClick()
        assertEquals(View.VISIBLE, search.visibility)
        search.setQuery("mA", false)
        // Filtering ignores case and sorts the results: "mA" keeps Mail and Maps and drops Camera.
        assertEquals(listOf("Mail", "Maps"), Phone.rows(activity))
        search.setQuery("MA", true)
        // Submitting "MA" starts the first match, Mail.
        assertEquals("app.mail/app.mail.Main", started().component!!.flattenToString())
        search.setQuery("", false)
        // With the query emptied, the close button leaves search and returns to screen 1.
        search.findViewById<View>(androidx.appcompat.R.id.search_close_btn).performClick()
        assertEquals(1, app.navigator.getCurrentScreenId())
    }

    @Test
    fun toolbarOnboardingInfoAndDemo() {
        assertTrue(submit("/ibims1toolbar"))
        app.navigator.switchToHomeScreen()
        // After the toolbar command, the home screen shows a visible toolbar titled Launcher.
        assertEquals("Launcher", activity.findViewById<android.widget.TextView>(R.id.toolbar_text).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        assertTrue(submit("/Onboarding"))
        assertTrue(app.getIntroManager().getActive().value!!)
        assertTrue(app.getUiState().getScrollHintVisible().value!!)
        assertTrue(submit("/infotest"))
        assertTrue(app.navigator.getCurrentScreen() is InfoTestScreen)
        assertTrue(submit("/demo"))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.DEMO_MODE", false))
        assertEquals(1, app.navigator.getCurrentScreenId())
    }

    @Test
    fun notificationsUsageAndPurchases() {
        assertTrue(submit("/notifications"))
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.contains("not granted") && message.endsWith("Known notifications: 0"))
        assertTrue(submit("/dump usage"))
        val text = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The usage dump is shared through a chooser, and its text lists a label and package on
        // each line, Mail before Maps.
        assertTrue(text, text.contains("Mail app.mail\nMaps app.maps"))
        assertTrue(submit("/purchases"))
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(submit("/restore") && submit("/clearpurchases"))
    }

    @Test
    fun widgetStyleAndResize() {
        assertTrue(submit("/widgetfilled"))
        // The filled style stores 2 and the default style stores 0.
        assertEquals(2, prefs.getInt("dralalio.launcher.key.WIDGET_STYLE", -1))
        assertTrue(submit("/widgetdefault"))
        assertEquals(0, prefs.getInt("dralalio.launcher.key.WIDGET_STYLE", -1))
        app.getWidgetHost().add(WidgetEntry(app, 9))
        // With widget 9 added, the resize command sets the widget width to 300 and stores the
        // height of 200 under a key ending in _9.
        assertTrue(submit("/resize.300.200"))
        assertEquals(300, app.getLayoutMetrics().getWidgetWidth())
        assertEquals(200, prefs.getInt("dralalio.launcher.key.WIDGET_HEIGHT_9", 0))
    }

    @Test
    fun screenshotListenerToggles() {
        assertTrue(submit("/screenshot"))
        val listener = activity.findViewById<View>(R.id.screenshot_listener)!!
        listener.performClick()
        idle(2)
        val files = { activity.filesDir.listFiles()!!.filter { it.name.endsWith(".png") } }
        // The PNG may appear after the idle, so the loop polls up to 50 times at 100 ms.
        for (i in 0 until 50) if (files().isEmpty()) Thread.sleep(100)
        assertEquals(1, files().size)
        // A second submit removes the listener view, so the command toggles it.
        assertTrue(submit("/screenshot"))
        assertNull(activity.findViewById<View>(R.id.screenshot_listener))
    }

    @Test
    fun weatherGlanceAndBundling() {
        prefs.edit().putString("dralalio.launcher.key.WEATHER_LOCATION", "1,2").apply()
        assertTrue(submit("/legacyweather") && submit("/clearlocation"))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", false))
        assertFalse(prefs.contains("dralalio.launcher.key.WEATHER_LOCATION"))
        assertTrue(submit("/swapaglance"))
        assertEquals(listOf("weather", "date"), app.navigator.getGlance().getParts())
        Phone.install("Ärzte", "Apps")
        app.navigator.forceHomeScreen()
        app.scrollbarModel.refresh(app.navigator.itemAdapter)
        // While similar letters are grouped, Ärzte falls under A, so the sections are A, C, L and
        // M.
        assertEquals(listOf("A", "C", "L", "M"), app.scrollbarModel.getSections().value)
        assertTrue(submit("/bundlecharacters"))
        // Waits two seconds so delayed work from the command is done before the preference is
        // read.
        idle(2)
        assertFalse(prefs.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true))
        app.scrollbarModel.refresh(app.navigator.itemAdapter)
        // With grouping off, Ä gets its own section between A and C.
        assertEquals(listOf("A", "Ä", "C", "L", "M"), app.scrollbarModel.getSections().value)
    }

    @Test
    fun proAndFallThrough() {
        assertTrue(submit("/pro"))
        assertEquals(PurchaseProActivity::class.java.name, started().component!!.className)
        // None of these queries, malformed resize arguments included, is accepted: there is no
        // toast, no started activity, and the navigator stays on search screen 5.
        for (query in listOf("/2019", "/nothing", "/resize.1", "/resize.a.200")) {
            assertFalse(query, submit(query))
            assertNull(started())
            assertEquals(5, app.navigator.getCurrentScreenId())
        }
    }
}
