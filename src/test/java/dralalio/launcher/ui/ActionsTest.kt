/*
 * Drives HomeActivity.handleAction with numeric action codes and checks what the launcher did
 * after each call: which activity or chooser it started, which dialog it showed, and which
 * preference or model value changed. Robolectric shadows record started intents, permission
 * requests, dialogs and wallpaper commands, so each one can be read back after the call. Results
 * that arrive later, such as picked widgets, icons and permission grants, are fed back through the
 * shadow or the activity's own callback.
 */
package dralalio.launcher.ui

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.util.ItemId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import unnamed.IconRequest

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private lateinit var activity: HomeActivity
    /**
     * This is a getter over the lateinit activity, so reading it before start() has run throws
     * UninitializedPropertyAccessException.
     */
    private val shadow get() = shadowOf(activity)

    @Before
    fun start() {
        // Thirty apps plus the launcher's own row give the 31 items that the reload assertions
        // below expect.
        Phone.install(*Array(30) { "App $it" })
        activity = Phone.start().get()
    }

    /**
     * Only the most recent AlertDialog is read, so each check must come right after the action
     * that showed that dialog.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun listActions() {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Forces a layout pass so that a view holder exists at adapter position 3; without one,
        // findViewHolderForAdapterPosition returns null.
        Phone.rows(activity)
        activity.handleAction(1, list.findViewHolderForAdapterPosition(3))
        activity.handleAction(0, null)
        activity.handleAction(30, null)
        assertFalse(activity.findViewById<View>(R.id.scrollbar_handle).isEnabled)
        app.navigator.itemAdapter.setEditing(true)
        // The adapter is put into editing mode first, so the assertion shows that action 7 ends
        // editing.
        activity.handleAction(7, null)
        assertFalse(app.navigator.itemAdapter.editing)
        activity.handleAction(16, null)
        // All thirty labels start with "App" and the extra row is "Launcher", so the section list
        // is exactly A and L.
        assertEquals(listOf("A", "L"), app.navigator.itemAdapter.sections)
        app.navigator.itemAdapter.items.clear()
        // The items are cleared first to show that action 8 reloads the whole list, 30 apps plus
        // the launcher row giving 31.
        activity.handleAction(8, null)
        assertEquals(31, app.navigator.itemAdapter.itemCount)
    }

    @Test
    fun settingsOpenOnceAndHoldTheStatusBarSwitch() {
        activity.handleAction(2, null)
        assertEquals(SettingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertFalse(app.getUiState().getShowSettingsHint().value!!)
        // The check compares the whole event list, so a second recorded event would fail it.
        assertEquals(listOf("hsi_open_settings"), app.getAnalytics().events)
        val settings = Robolectric.setupActivity(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.hide_status_bar).performClick()
        assertTrue(app.getPreferences().getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
    }

    @Test
    fun introAndSystemBars() {
        activity.handleAction(3, null)
        assertTrue(app.getIntroManager().getActive().value!!)
        activity.handleAction(32, null)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        activity.handleAction(31, null)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    @Test
    fun supportActions() {
        activity.handleAction(9, null)
        assertEquals(Uri.parse("mailto:feedback@localhost"), shadow.nextStartedActivity.data)
        activity.handleAction(10, null)
        // This action wraps its ACTION_SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        activity.handleAction(38, null)
        assertEquals(Uri.parse("http://localhost/help"), shadow.nextStartedActivity.data)
        activity.handleAction(39, null)
        assertEquals("1.0", dialogMessage())
    }

    @Test
    fun webViews() {
        activity.handleAction(14, null)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadow.nextStartedActivity).setup().get()
        // The WebView is expected as the first child of the content frame; any other layout makes
        // the cast throw.
        val view = web.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
        assertEquals("http://localhost/licenses", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun notificationDialogs() {
        activity.handleAction(15, null)
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.nextStartedActivity.action)
        activity.handleAction(26, null)
        assertEquals("Notification access is not granted.", dialogMessage())
        activity.handleAction(36, null)
        assertTrue(dialogMessage().startsWith("Grant notification access"))
    }

    @Test
    fun wallpaperPickerAndTap() {
        activity.handleAction(17, null)
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        activity.handleAction(40, Point(5, 6))
        // single() fails unless exactly one wallpaper command was sent; the tap's x comes from the
        // Point passed as the action's argument, 5 here.
        val tap = shadowOf(android.app.WallpaperManager.getInstance(activity)).wallpaperCommandRecords.single()
        assertEquals(android.app.WallpaperManager.COMMAND_TAP to 5, tap.action to tap.x)
    }

    @Test
    fun permissionsAndLocation() {
        activity.handleAction(18, null)
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 1.5; longitude = 2.5 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The result callback is called by hand with request code 18 and grant result 0, which
        // equals PERMISSION_GRANTED; the stored value joins latitude and longitude with a comma,
        // so 1.5 and 2.5 become "1.5,2.5".
        activity.onRequestPermissionsResult(18, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(0))
        assertEquals("1.5,2.5", app.getPreferences().getString("dralalio.launcher.key.WEATHER_LOCATION", null))
    }

    @Test
    fun widgetPickAndSettings() {
        activity.handleAction(28, null)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.action)
        // Delivers the pick result with widget id 7; the widget host must then hold exactly that
        // one widget.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertEquals(7, app.getWidgetHost().widgets.single().widgetId)
        activity.handleAction(44, null)
        assertEquals(4, app.navigator.getCurrentScreenId())
    }

    @Test
    fun iconRequestAndOtherResults() {
        // The payload of handleAction depends on the action: a view holder, a Point, an
        // IconRequest, a String or null.
        activity.handleAction(42, IconRequest(ItemId("app.x/.Main")))
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://icon")))
        // The picked URI is stored under the icon key prefix followed by the item id.
        assertEquals("content://icon", app.getPreferences().getString("dralalio.launcher.key.ICON_app.x/.Main", null))
        app.navigator.itemAdapter.items.clear()
        // A result for an unrelated request with null data still reloads the list, bringing the
        // cleared adapter back to 31 items.
        activity.startActivityForResult(Intent("other"), 5)
        shadow.receiveResult(Intent("other"), Activity.RESULT_OK, null)
        assertEquals(31, app.navigator.itemAdapter.itemCount)
    }

    @Test
    fun streamProAndSesame() {
        activity.handleAction(33, null)
        assertEquals(NiagaraStreamActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertEquals(R.anim.slide_in_bottom, shadow.pendingTransitionEnterAnimationResourceId)
        activity.handleAction(35, null)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.button_negative).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun screenshotAndMessage() {
        activity.handleAction(41, "Hello")
        assertEquals("Hello", activity.findViewById<TextView>(R.id.header_view).text.toString())
        activity.handleAction(37, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The PNG may appear only after the looper has idled, so the loop polls up to 50 times at
        // 100 ms, about 5 s, before the check.
        for (i in 0 until 50) if (activity.filesDir.list()!!.isEmpty()) Thread.sleep(100)
        assertTrue(activity.filesDir.list()!!.single().endsWith(".png"))
    }
}
