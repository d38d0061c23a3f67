/*
 * Checks how HomeActivity's chrome follows the app's models. The toolbar, floating action button
 * and header react to screen switches and model values, and colours come from the wallpaper
 * manager. Window insets place guidelines and scrims, and configuration changes either keep or
 * recreate the activity. Tests hold the ActivityController so they can drive lifecycle and
 * configuration changes.
 */
package dralalio.launcher.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.WidgetScreen
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChromeTest {
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    /**
     * The !! makes a missing id fail at once, and a view of the wrong type fails on the caller's
     * type.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    /**
     * Advances the main looper by one second, so work posted with a delay inside that second runs
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Before
    fun start() {
        Phone.install("Maps")
        controller = Phone.start()
    }

    @Test
    fun toolbarFollowsTheScreenTitle() {
        val toolbar = view<Toolbar>(R.id.toolbar)
        app.navigator.switchToWidgetScreen()
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("Widgets", view<TextView>(R.id.toolbar_text).text.toString())
        assertEquals(View.GONE, view<View>(R.id.toolbar_search_view).visibility)
        assertTrue(app.toolbarModel.getHomeEnabled().value!!)
        val slideIn = toolbar.animation
        app.toolbarModel.update(app.navigator.getCurrentScreen())
        // Updating the toolbar for the screen it already shows must keep the running slide-in
        // animation object rather than start a new one.
        assertTrue(slideIn === toolbar.animation)
        app.navigator.openSearch()
        assertEquals(View.VISIBLE, view<View>(R.id.toolbar_search_view).visibility)
        // Clicks the toolbar's last child; afterwards the navigator is on screen 1 and the home
        // button is disabled.
        toolbar.getChildAt(toolbar.childCount - 1).performClick()
        assertEquals(1, app.navigator.getCurrentScreenId())
        assertFalse(app.toolbarModel.getHomeEnabled().value!!)
        assertEquals("Search", view<TextView>(R.id.toolbar_text).text.toString())
    }

    @Test
    fun fabShowsTheScreenIcon() {
        val fab = view<FloatingActionButton>(R.id.large_fab)
        assertTrue(fab.drawable != null && fab.isOrWillBeShown)
        app.navigator.switchScreen(WidgetScreen(app))
        idle()
        // After the idle, the FAB on the widget screen has no drawable and is hidden or hiding.
        assertTrue(fab.drawable == null && fab.isOrWillBeHidden)
        app.navigator.switchToHomeScreen()
        assertTrue(fab.isOrWillBeShown)
    }

    @Test
    fun headerFollowsTheHeaderModel() {
        app.headerModel.shown.value = true
        app.headerModel.highlighted.value = true
        val header = view<TextView>(R.id.header_view)
        assertTrue(header.visibility == View.VISIBLE && header.isActivated)
        app.headerModel.shown.value = false
        assertEquals(View.GONE, header.visibility)
    }

    @Test
    fun coloursComeFromTheWallpaperManager() {
        val colors = app.getWallpaperManager().getColors().value!!
        assertEquals(colors.getScheme(), (view<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(colors.getTextColor(), view<TextView>(R.id.toolbar_text).currentTextColor)
        assertEquals(colors.getAccentColor(), view<FloatingActionButton>(R.id.large_fab).backgroundTintList!!.defaultColor)
        assertEquals(R.style.AppTheme, app.getWallpaperManager().getThemeRes())
    }

    @Suppress("DEPRECATION")
    @Test
    fun insetsPlaceGuidelinesAndScrims() {
        fun apply(top: Int, bottom: Int) = view<View>(R.id.root_view).dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, bottom)).build())
        // A top inset of 72 puts the top guideline at 72 and sets the top scrim to 180 px; a
        // bottom inset of 20 leaves the bottom scrim gone.
        apply(72, 20)
        assertEquals(72, (view<Guideline>(R.id.guideline_top).layoutParams as ConstraintLayout.LayoutParams).guideBegin)
        assertEquals(180, view<View>(R.id.scrim_view_top).layoutParams.height)
        assertEquals(View.GONE, view<View>(R.id.scrim_view_bottom).visibility)
        // Raising the bottom inset to 126 makes the bottom scrim visible at 134 px and moves the
        // scrollbar's top to 108.
        apply(72, 126)
        assertEquals(View.VISIBLE, view<View>(R.id.scrim_view_bottom).visibility)
        assertEquals(134, view<View>(R.id.scrim_view_bottom).layoutParams.height)
        assertEquals(108, view<dralalio.launcher.scrollbar.ScrollbarView>(R.id.scroll_view).scrollbarTop)
    }

    @Suppress("DEPRECATION")
    @Test
    fun statusBarHidesOnlyWhenPro() {
        app.getPreferences().edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).apply()
        app.getPurchaseManager().updateState()
        // Setting the preference and refreshing the purchase state still leaves
        // SYSTEM_UI_FLAG_FULLSCREEN clear in this setup.
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Test
    fun rotationRestartAndKeyboard() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.requestedOrientation)
        val before = activity
        // A font scale change keeps the same activity instance.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { fontScale = 2f })
        assertTrue(before === controller.get())
        // A density change recreates the activity, so the old instance ends up destroyed and the
        // controller returns a new one.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { densityDpi = 480 })
        idle()
        assertTrue(before.isDestroyed && before !== controller.get())
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        activity.getSystemService(InputMethodManager::class.java).showSoftInput(view(R.id.root_view), 0)
        assertTrue(imm.isSoftInputVisible)
        // Pausing must hide the soft keyboard that was shown on the root view.
        controller.pause()
        assertFalse(imm.isSoftInputVisible)
    }
}
