/*
 * Small components that AppContext builds: in-memory sets and maps of launcher items, a drag
 * policy that asks the navigator, and helpers that call Android system services. Widget picking
 * and icon picking both start another activity for a result. The activity must route
 * onActivityResult back to WidgetManager and IconManager, and each claims only its own request
 * code. Weather location, widget style and custom icons are saved in AppContext's shared
 * preferences. Everything else here lives only in memory and is lost with the process.
 */
package dralalio.launcher.core

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import dralalio.launcher.notification.Notifications
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LauncherEvents
import unnamed.AbstractBlacklistItem
import unnamed.AbstractLauncherItem
import unnamed.BaseListItem
import unnamed.BlacklistEntry
import unnamed.CelebrationOverlay
import unnamed.IconRequest
import unnamed.PendingRequest
import unnamed.WidgetEntry

class ItemFactory(private val app: AppContext) {
    /**
     * Returns a fresh anonymous subclass bound to this AppContext that copies type and item from
     * the argument, not the argument itself.
     */
    fun wrap(item: AbstractBlacklistItem): BaseListItem = object : AbstractBlacklistItem(app, item.type, item.item) {}
}

class ListenerRegistry {
    private val items = HashSet<AbstractLauncherItem>()

    /**
     * add and remove return whether the set changed, so registering the same item twice returns
     * false the second time.
     */
    fun register(item: AbstractLauncherItem) = items.add(item)
    fun unregister(item: AbstractLauncherItem) = items.remove(item)
    fun isRegistered(item: AbstractLauncherItem) = item in items
}

class ItemTree {
    /**
     * Maps each item to its expanded flag; update overwrites any earlier value for the same item.
     */
    private val nodes = HashMap<AbstractLauncherItem, Boolean>()

    fun update(item: AbstractLauncherItem, expanded: Boolean) { nodes[item] = expanded }
    fun remove(item: AbstractLauncherItem) = nodes.remove(item)
}

class SelectionStore {
    private val selected = HashSet<AbstractLauncherItem>()

    /**
     * Returns whether the set changed, so deselecting an item that was never selected returns
     * false.
     */
    fun setSelected(item: AbstractLauncherItem, value: Boolean) = if (value) selected.add(item) else selected.remove(item)
}

class EventRouter {
    /**
     * LinkedHashSet keeps listeners in subscription order and ignores duplicates.
     */
    private val listeners = LinkedHashSet<LauncherEvents.EventListener>()

    fun subscribe(listener: LauncherEvents.EventListener) = listeners.add(listener)
    fun unsubscribe(listener: LauncherEvents.EventListener) = listeners.remove(listener)
}

class DragPolicy(private val app: AppContext) {
    /**
     * Dragging needs both the current screen and the item itself to allow it.
     */
    fun isItemDragEnabled(item: BaseListItem) =
        app.navigator.isItemDragEnabled(app.navigator.getCurrentScreen()) && app.navigator.itemDragEnabled(item)
}

class ItemFilter(private val app: AppContext) {
    private var items: List<BlacklistEntry> = emptyList()

    fun getItems() = items
    fun setItems(items: List<BlacklistEntry>) { this.items = items }
    /**
     * An entry passes unless the hidden-apps store lists its id; the list held by setItems plays
     * no part in this check.
     */
    fun isAllowed(entry: BlacklistEntry) = !app.hiddenAppsStore.isHidden(entry.id)
}

class LauncherState(app: AppContext) {
    private val itemFilter = ItemFilter(app)

    fun getItemFilter() = itemFilter
}

class NotificationHelper(private val app: AppContext) {
    private val notifications = HashMap<String, Notifications>()

    /**
     * Access counts as granted when the secure setting's text contains this package name as a
     * substring. A missing setting reads as empty, which gives false.
     */
    fun isAccessGranted() = android.provider.Settings.Secure.getString(app.context.contentResolver,
        "enabled_notification_listeners").orEmpty().contains(app.context.packageName)
    /**
     * The first call for a package creates and stores an empty Notifications, so later calls
     * return that same instance.
     */
    fun forPackage(packageName: String) = notifications.getOrPut(packageName) { Notifications() }
    /**
     * Sums the keys over all packages; for example, packages holding 2 and 3 keys give 5.
     */
    fun count() = notifications.values.sumOf { it.keys.size }
}

class WeatherProvider(private val app: AppContext) {
    fun requestLocation(activity: Activity) {
        // Without coarse location permission this only asks for it and returns.
        // ActivityResultHelper.onRequestPermissionsResult calls updateLocation once the permission
        // is granted.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2)
            return
        }
        updateLocation()
    }

    fun updateLocation() {
        // Uses the network provider's last known fix. When that is null, nothing is written and
        // any earlier stored location stays.
        val location = app.context.getSystemService(LocationManager::class.java)
            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
        // Stored as "latitude,longitude", for example "48.1,11.5".
        app.getPreferences().edit().putString(KEY, "${location.latitude},${location.longitude}").apply()
    }

    fun clearLocation() = app.getPreferences().edit().remove(KEY).apply()

    private companion object {
        const val KEY = "dralalio.launcher.key.WEATHER_LOCATION"
    }
}

class Weather(app: AppContext) {
    private val provider = WeatherProvider(app)

    fun getProvider(): WeatherProvider? = provider
}

class OverlayHost {
    /**
     * show does nothing until attach has supplied an activity.
     */
    private var activity: Activity? = null

    fun attach(activity: Activity) { this.activity = activity }
    fun show(overlay: CelebrationOverlay) { activity?.let(overlay::show) }
}

class Selection {
    private var item: Any? = null

    fun getItem() = item
    fun select(item: Any?) { this.item = item }
}

class WidgetHost(app: AppContext) {
    /**
     * One AppWidgetHost allocates every widget id this launcher hands out.
     */
    private val host = AppWidgetHost(app.context, 1024)
    private val selection = Selection()
    val widgets = ArrayList<WidgetEntry>()

    fun getSelection() = selection
    fun allocateId() = host.allocateAppWidgetId()
    /**
     * Appends the entry, makes it the current selection and returns the result of the add.
     */
    fun add(entry: WidgetEntry) = widgets.add(entry).also { selection.select(entry) }
}

class WidgetManager(private val app: AppContext) {
    fun setWidgetStyle(style: Int) = app.getPreferences().edit().putInt("dralalio.launcher.key.WIDGET_STYLE", style).apply()

    /**
     * A fresh widget id is allocated first and passed in the pick intent, so the picker binds its
     * choice to that id.
     */
    fun pickWidget(activity: Activity) = activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app.getWidgetHost().allocateId()), REQUEST_PICK)

    /**
     * Returns false only for other request codes, leaving those to other handlers. A cancelled
     * pick or a missing id still returns true but adds nothing.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_PICK) return false
        // -1 means no id, whether data is null or the extra is absent.
        val id = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
        if (resultCode == Activity.RESULT_OK && id != -1) app.getWidgetHost().add(WidgetEntry(app, id))
        return true
    }

    private companion object {
        const val REQUEST_PICK = 28
    }
}

class IconManager(private val app: AppContext) {
    fun request(activity: HomeActivity, request: IconRequest) {
        // The request is parked on the activity so onActivityResult knows which icon the image is
        // for. A second request made before the result arrives replaces the first.
        activity.pendingRequest = PendingRequest(request)
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ICON)
    }

    fun onActivityResult(activity: HomeActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_ICON) return false
        // A result that arrives with no pending request is consumed and does nothing.
        val pending = activity.pendingRequest ?: return true
        // Cleared before the result is checked, so a cancelled pick does not leave a stale request
        // behind.
        activity.pendingRequest = null
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            // Only a successful pick that carries a URI is saved, as text under the ICON_ key
            // joined with the request's id value.
            app.getPreferences().edit().putString("dralalio.launcher.key.ICON_" + pending.request.id.value, uri.toString()).apply()
        }
        return true
    }

    private companion object {
        const val REQUEST_ICON = 42
    }
}
