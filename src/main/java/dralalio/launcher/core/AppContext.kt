/*
 * Builds every launcher component once and passes itself to each, so components reach one another
 * through its getters and public fields. It is also a main-thread coroutine scope. Properties are
 * initialised in declaration order. A constructor that reads a field declared further down
 * therefore still sees it unset. The init block runs only after all fields exist and builds the
 * screen manager and its screens. navigator and homeScreen both dereference screenManager, so they
 * throw until it has been set.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.stream.PostSource
import dralalio.launcher.util.LayoutMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import unnamed.BackHandler
import unnamed.HiddenAppsStore
import unnamed.LauncherScreenManager
import unnamed.PurchaseManager
import unnamed.TransitionState
import unnamed.WidgetScreen

/**
 * Creates and holds the launcher's components for the whole process.
 */
class AppContext(val context: Context) : CoroutineScope by MainScope() {
    /**
     * The preferences file is named after the package plus "_preferences" and is private to the
     * app. Every component that persists a setting reads and writes it through getPreferences().
     */
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    var screenManager: LauncherScreenManager? = null
    /**
     * The !! throws a NullPointerException while screenManager is still null.
     */
    val navigator: LauncherScreenManager get() = screenManager!!
    val itemFactory: ItemFactory? = ItemFactory(this)
    val listenerRegistry: ListenerRegistry? = ListenerRegistry()
    val itemTree: ItemTree? = ItemTree()
    val selectionStore: SelectionStore? = SelectionStore()
    val eventRouter: EventRouter? = EventRouter()
    val dragPolicy = DragPolicy(this)
    val notificationHelper = NotificationHelper(this)
    val scrollbarModel = ScrollbarModel(this)
    val headerModel = HeaderModel()
    val toolbarModel = ToolbarModel(this)
    val weather = Weather(this)
    val hiddenAppsStore = HiddenAppsStore(this)
    val transitionState = TransitionState(this)
    val homeScreen get() = navigator.getHomeScreen()
    private val wallpaperManager = WallpaperManager(this)
    private val introManager = IntroManager(this)
    private val layoutMetrics = LayoutMetrics(context)
    private val backHandler = BackHandler(this)
    private val purchaseManager = PurchaseManager(this)
    private val widgetHost = WidgetHost(this)
    private val widgetManager = WidgetManager(this)
    private val iconManager = IconManager(this)
    private val uiState = UiState(this)
    private val analytics = Analytics()
    private val demoMode = DemoMode(this)
    private val overlayHost = OverlayHost()
    private val launcherState = LauncherState(this)
    private val postSource = PostSource(this)

    /**
     * Runs after every property initializer above, so the screens built here can use any
     * component.
     */
    init {
        LauncherScreenManager(this).initScreens()
    }

    fun getPreferences(): SharedPreferences = preferences
    fun getWallpaperManager() = wallpaperManager
    fun getIntroManager() = introManager
    fun getLayoutMetrics() = layoutMetrics
    fun getBackHandler() = backHandler
    fun getPurchaseManager() = purchaseManager
    fun getWidgetManager() = widgetManager
    fun getWidgetHost() = widgetHost
    fun getIconManager() = iconManager
    fun getUiState() = uiState
    fun getAnalytics() = analytics
    fun getDemoMode() = demoMode
    fun getOverlayHost() = overlayHost
    fun getLauncherState() = launcherState
    fun getDefaultScreenId(): Int = 1
    /**
     * Blocking work such as file reads is meant to run on the IO dispatcher.
     */
    fun dispatcher() = Dispatchers.IO
    fun postSource() = postSource

    /**
     * Builds a new WidgetScreen on every call and returns it after handing it to the navigator, so
     * screenManager must already be set.
     */
    fun switchToWidgetScreen() = WidgetScreen(this).also { navigator.switchScreen(it) }
}
