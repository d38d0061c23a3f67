/*
 * Runs the launcher's home screen: it inflates the layout, connects the floating button, toolbar
 * and search field to the app-wide navigator and back handler, and feeds LiveData from shared
 * models into the scroll adapter, title controller and toolbar. Window insets arrive through
 * onApplyWindowInsets and are stored in the layout metrics. Once the first global layout has
 * fired, updateLayoutInsets places the guidelines, scrims, scrollbar margins and toolbar height
 * from those metrics. Callbacks check isActivityDestroyed so events that arrive after onDestroy do
 * nothing. Other code drives the screen through handleAction with integer codes, and search
 * queries starting with "/" are tried as commands before a normal submit.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.util.ActivityResultHelper
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.DrawableUtils
import dralalio.launcher.util.InputUtils
import dralalio.launcher.util.Interpolators
import dralalio.launcher.util.LayoutMetrics
import dralalio.launcher.util.ResourceUtils
import dralalio.launcher.util.RestartHelper
import dralalio.launcher.util.ScreenshotTaker
import dralalio.launcher.util.SimpleAnimationListener
import dralalio.launcher.util.SupportActions
import dralalio.launcher.util.ThemeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameFrontend
import unnamed.BackHandler
import unnamed.CelebrationOverlay
import unnamed.DrawableLoader
import unnamed.FabGestureDetector
import unnamed.IconRequest
import unnamed.InfoTestScreen
import unnamed.OnboardingFlow
import unnamed.PendingRequest
import unnamed.PurchaseManager
import unnamed.ScrollController
import unnamed.SearchCustomIconsScreen
import unnamed.SearchScreen
import unnamed.SelectCustomIconScreen
import unnamed.TitleController
import unnamed.WidgetEntry
import unnamed.logError
import java.util.Locale
import kotlin.math.abs

/**
 * Implements the layout, inset, purchase and preference listener interfaces itself, so onCreate
 * registers this instance with each source and onDestroy unregisters it.
 */
class HomeActivity : BaseActivity(), ViewTreeObserver.OnGlobalLayoutListener, View.OnApplyWindowInsetsListener, PurchaseManager.Listener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var app: AppContext
    private lateinit var layoutMetrics: LayoutMetrics
    private lateinit var backHandler: BackHandler

    lateinit var rootView: ViewGroup

    /**
     * Separate copy of the last applied configuration, diffed against each new one in
     * onConfigurationChanged.
     */
    private lateinit var lastConfiguration: Configuration

    private lateinit var topScrim: View

    private lateinit var bottomScrim: View
    private lateinit var scrollbarHandle: ScrollbarHandle
    private lateinit var backIcon: Drawable
    private lateinit var moreIcon: Drawable
    private lateinit var toolbarText: TextView
    private lateinit var scrollView: ScrollbarView
    private lateinit var titleController: TitleController
    private lateinit var bottomGuideline: Guideline
    lateinit var scrollController: ScrollController
    /**
     * Tracked from onWindowFocusChanged and read in onNewIntent to tell a home press while the
     * screen is already showing from one that brings it back.
     */
    private var hasWindowFocus: Boolean = false
    /**
     * Set after super.onDestroy; listeners, observers and animation callbacks test it and return
     * early.
     */
    private var isActivityDestroyed: Boolean = false
    /**
     * Becomes true on the first global layout; until then inset changes are only recorded in
     * layoutMetrics and applied later by onGlobalLayout.
     */
    private var isLayoutReady: Boolean = false
    var pendingRequest: PendingRequest? = null
    /**
     * Whether the toolbar is meant to be visible; setToolbarVisible compares against it and
     * updateClipBounds uses it to pick the clip rectangle.
     */
    private var toolbarShown: Boolean = false
    /**
     * Cached by windowTokenOrNull once the decor view has given a non-null token.
     */
    private var windowToken: IBinder? = null
    private lateinit var fab: FloatingActionButton
    private lateinit var searchView: CustomSearchView
    private lateinit var topGuideline: Guideline
    private lateinit var toolbar: Toolbar

    private lateinit var adapter: ScrollbarAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        app = LauncherApplication.get(this)
        super.onCreate(savedInstanceState)
        ThemeUtils.updateResources(resources)

        setRotationAllowed(resources.getBoolean(R.bool.allow_rotation))

        // The wallpaper-based theme is set before setContentView so the inflated views pick it up.
        setTheme(app.getWallpaperManager().getThemeRes())
        setContentView(R.layout.activity_home)

        app.getIntroManager().setEnabled(true)

        layoutMetrics = app.getLayoutMetrics()
        backHandler = app.getBackHandler()

        // initViews creates scrollController, so the adapter can only be read after it returns.
        initViews()

        adapter = scrollController.getAdapter()

        // Needs rootView, which initViews assigns.
        titleController = TitleController(app, rootView)

        layoutMetrics.addListener(adapter, false)
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // The observers registered here use adapter, titleController and scrollController, so
        // those must all be assigned before this call.
        observeViewModel()
        app.getPreferences().registerOnSharedPreferenceChangeListener(this)
        app.getPurchaseManager().addListener(this, false)
        // Applies the preference and pro-state rule once at start; later changes come through
        // onSharedPreferenceChanged and onPurchaseStateChanged.
        updateStatusBarVisibility()

        backHandler.onCreate()

        // A new Configuration object, so the setTo calls in onConfigurationChanged update this
        // copy and leave resources.configuration alone.
        lastConfiguration = Configuration(resources.configuration)
    }

    override fun onPause() {
        // Closes the soft keyboard whenever the screen leaves the foreground.
        InputUtils.hideSoftInput(app.context, null)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        isActivityDestroyed = true

        // Tears down in reverse of onCreate: controllers first, then every listener registered in
        // onCreate.
        scrollController.destroy()
        titleController.destroy()

        app.getPreferences().unregisterOnSharedPreferenceChangeListener(this)
        app.getPurchaseManager().removeListener(this)
        layoutMetrics.removeListener(adapter)
        backHandler.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        backHandler.onStart(this)

        // The token may still be null this early; onGlobalLayout makes a second attempt after the
        // first layout.
        windowTokenOrNull()?.let { windowToken ->
            app.getWallpaperManager().setWindowToken(windowToken)
        }
    }

    override fun onStop() {
        super.onStop()
        backHandler.onStop()
    }

    override fun onResume() {
        super.onResume()
        app.navigator.resumeCurrentScreen()
    }

    override fun onBackPressed() {
        backHandler.onBackPressed()
    }

    @Suppress("DEPRECATION")
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Only ACTION_MAIN intents, which is how a home press is delivered, reach the back
        // handler.
        if (Intent.ACTION_MAIN != intent.action) {
            return
        }

        // The flag is true only when the window has focus and the intent lacks
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT, that is, home was pressed while this screen was already
        // showing.
        backHandler.onHomeIntent(this,
                hasWindowFocus && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result delivered after destruction is dropped because the managers below would act on
        // views that are gone.
        if (isActivityDestroyed) {
            return
        }

        // Handlers are tried in order and the first that returns true consumes the result;
        // ActivityResultHelper only sees what neither manager claimed.
        if (app.getWidgetManager().onActivityResult(this, requestCode, resultCode, data)) {
            return
        }

        if (app.getIconManager().onActivityResult(this, requestCode, resultCode, data)) {
            return
        }

        ActivityResultHelper.onActivityResult(app, this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ActivityResultHelper.onRequestPermissionsResult(this, app, requestCode, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // A change in density or screen size restarts through RestartHelper, since layout metrics
        // were built for the old values; a change that sets neither bit, such as font scale, only
        // updates the stored copy.
        if (newConfig.diff(lastConfiguration) and (ActivityInfo.CONFIG_DENSITY or ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            RestartHelper.restart(this)
        }

        lastConfiguration.setTo(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {

        // Insets that arrive after destruction are passed through untouched.
        if (isActivityDestroyed) {
            return insets
        }

        // The layout is only redone when layoutMetrics reports the insets changed and the first
        // layout has happened; earlier changes are applied by onGlobalLayout.
        if (layoutMetrics.updateInsets(insets) && isLayoutReady) {
            updateLayoutInsets()

        }

        // Returned unconsumed so child views still receive the same insets.
        return insets
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        rootView = findViewById(R.id.root_view)
        scrollView = rootView.findViewById(R.id.scroll_view)
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        topGuideline = rootView.findViewById(R.id.guideline_top)
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom)
        toolbar = rootView.findViewById(R.id.toolbar)
        searchView = toolbar.findViewById(R.id.toolbar_search_view)

        // The detector sees the FAB's touch events and handles only long presses and upward
        // flings; the other callbacks return false so they claim nothing.
        val gestureDetector = FabGestureDetector(this,
                object : GestureDetector.OnGestureListener {
                    override fun onDown(e: MotionEvent) = false
                    override fun onShowPress(e: MotionEvent) = Unit
                    override fun onSingleTapUp(e: MotionEvent) = false
                    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
                    override fun onLongPress(e: MotionEvent) = app.navigator.onFabLongPress()

                    // Counts as an upward fling only if the vertical speed is negative and larger
                    // than the horizontal one, e.g. velocityX 300, velocityY -800 qualifies, while
                    // velocityX 500, velocityY -200 does not; the navigator then decides whether
                    // it consumes it.
                    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float) =
                            velocityY < 0 && -velocityY > abs(velocityX) && !isActivityDestroyed
                                    && app.navigator.onFlingUp()
                })

        gestureDetector.setLongPressEnabled(true)

        fab.setOnClickListener {
            if (isActivityDestroyed) {
                return@setOnClickListener
            }

            app.navigator.onFabClick()
        }
        // The detector's result is returned, so when it handles nothing the FAB still gets the
        // event and the click listener above fires on a tap.
        fab.setOnTouchListener { v, event -> gestureDetector.onTouchEvent(event) }

        bottomScrim = rootView.findViewById(R.id.scrim_view_bottom)
        topScrim = rootView.findViewById(R.id.scrim_view_top)

        setScrimListener(topScrim, bottomScrim)

        setupToolbar()
        // Built last because it takes the toolbar that setupToolbar has just installed.
        scrollController = ScrollController(app, recyclerView, scrollView, scrollbarHandle, toolbar)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so a missing action bar stops
        // creation here.
        val supportActionBar = supportActionBar ?: throw RuntimeException()

        // Both icons are kept in fields because the wallpaper colors observer tints them later.
        backIcon = DrawableUtils.mutateCopy(
                DrawableLoader.load(this, R.drawable.ic_arrow_back_white_24dp)!!)

        moreIcon = DrawableUtils.mutateCopy(
                DrawableLoader.load(this, R.drawable.ic_more_vert_white_24dp)!!)

        supportActionBar.setHomeAsUpIndicator(backIcon)
        toolbar.overflowIcon = moreIcon
        // The toolbar's navigation arrow goes through the same back handler as the system back
        // button.
        toolbar.setNavigationOnClickListener {
            if (isActivityDestroyed) {
                return@setNavigationOnClickListener
            }
            backHandler.onBackPressed()
        }

        toolbarText = findViewById(R.id.toolbar_text)
        // Gaining focus on screen id 11 hands the event to that screen and on screen id 1 opens
        // search. Losing focus on screen id 5 or 12 goes back only when that screen's query is
        // empty.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (isActivityDestroyed) {
                return@setOnQueryTextFocusChangeListener
            }
            if (hasFocus) {
                when {
                    app.navigator.getCurrentScreenId() == 11 -> {
                        (app.navigator.getCurrentScreen() as SelectCustomIconScreen)
                                .onSearchFocused()
                    }
                    app.navigator.getCurrentScreenId() == 1 -> {
                        app.navigator.openSearch()
                    }
                }
            } else {
                // Focus loss during a navigator transition is ignored, so a screen switch does not
                // also trigger a back step.
                if (app.navigator.isTransitioning()) {
                    return@setOnQueryTextFocusChangeListener
                }
                when {
                    app.navigator.getCurrentScreenId() == 5 -> {
                        if ((app.navigator.getCurrentScreen() as SearchScreen)
                                .isQueryEmpty()) {
                            backHandler.goBack()
                        }
                    }
                    app.navigator.getCurrentScreenId() == 12 -> {
                        if ((app.navigator.getCurrentScreen() as SearchCustomIconsScreen)
                                .isQueryEmpty()) {
                            backHandler.goBack()
                        }
                    }
                }
            }
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false on any screen but id 5 leaves the submit to SearchView's default
            // handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                if (app.navigator.getCurrentScreenId() != 5) {
                    return false
                }

                // Checks are short-circuited, so query[0] is read only on a non-empty query.
                // Example: "/demo" runs the demo command and skips the normal submit; "/foo"
                // matches nothing, returns false and is submitted as a search; a query without a
                // leading slash is always submitted.
                if (TextUtils.isEmpty(query) || query[0] != '/' || !runSecretCommand(query.substring(1))) {
                    app.navigator.onSearchSubmit()
                }
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Text is forwarded only while the UI state says search is active, and a null
                // query becomes an empty string.
                if (!isActivityDestroyed && app.getUiState().isSearchActive()) {
                    when (app.navigator.getCurrentScreenId()) {
                        5 -> (app.navigator.getCurrentScreen() as SearchScreen)
                                .setQuery(query ?: "")
                        12 -> (app.navigator.getCurrentScreen() as SearchCustomIconsScreen)
                                .setQuery(query ?: "")
                    }
                }
                return true
            }
        })
        // Returns false in every case so SearchView still performs its own collapse after this
        // back step.
        searchView.setOnCloseListener {
            if (!isActivityDestroyed && app.navigator.getCurrentScreenId() == 5) {
                // During a transition the back step is skipped, just as in the focus listener.
                if (app.navigator.isTransitioning()) {
                    return@setOnCloseListener false
                }
                backHandler.goBack()
            }

            false
        }
        app.getUiState().getSearchExpanded().observe(this, Observer { expanded ->
            if (isActivityDestroyed || expanded == null) {
                return@Observer
            }
            // Collapsed state is the inverse of expanded; the value is read back right after
            // setting and applied again if it did not take.
            searchView.isIconified = !expanded
            if (searchView.isIconified == expanded) {
                searchView.isIconified = !expanded
            }

            // The title text is shown only while the search field is collapsed, so the two never
            // share the toolbar.
            toolbarText.visibility = if (searchView.isIconified) View.VISIBLE else View.GONE
        })
    }

    private fun observeViewModel() {
        val scrollbarModel = app.scrollbarModel
        // Null values from the scrollbar model are skipped so the adapter keeps its last sections
        // and visibility.
        scrollbarModel.getSections().observe(this, Observer { groups ->
            if (groups != null) {
                adapter.setSections(groups)
            }
        })
        scrollbarModel.getScrollbarVisible().observe(this, Observer { visible ->
            if (visible != null) {
                adapter.setScrollbarVisible(visible)
            }
        })

        val headerModel = app.headerModel
        headerModel.getShown().observe(this, Observer { shown ->
            titleController.setShown(shown)
        })
        headerModel.getHighlighted().observe(this, Observer { highlighted ->
            titleController.setHighlighted(highlighted)
        })

        app.getIntroManager().getActive().observe(this, Observer { active ->
            scrollController.setIntroActive(active)
        })
        app.getUiState().getShowSettingsHint().observe(this, Observer { show ->
            if (show != null) {
                adapter.setShowSettingsHint(show)
            }
        })

        val toolbarModel = app.toolbarModel
        // A non-null title updates the text and shows the toolbar; a null title hides it but
        // leaves the old text in place while it slides out.
        toolbarModel.getTitle().observe(this, Observer { title ->
            val hasTitle = title != null
            if (hasTitle) {
                toolbarText.text = title
            }
            setToolbarVisible(hasTitle)
        })
        // A null value counts as hidden.
        toolbarModel.getSearchVisible().observe(this, Observer { visible ->
            searchView.visibility = if (visible ?: false) View.VISIBLE else View.GONE
        })
        toolbarModel.getHomeEnabled().observe(this, Observer { enabled ->
            if (enabled == null) {
                return@Observer
            }
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(enabled)
                it.setHomeButtonEnabled(enabled)
            }
        })
        // Four cases: old and new icon swap by hiding and, once hidden, showing again if the model
        // still wants the FAB; a first icon shows it; no new icon hides it either way.
        toolbarModel.getFabIcon().observe(this, Observer { fabIcon ->
            val icon = fabIcon?.getIcon()
            val hadIcon = fab.drawable != null
            val hasIcon = icon != null
            fab.setImageDrawable(icon)
            if (hadIcon) {
                if (hasIcon) {
                    // Swap icons: hide first, then show again with the new icon
                    fab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                        override fun onHidden(button: FloatingActionButton?) {
                            try {
                                // Runs as a callback after the hide, so the destroyed flag and the
                                // model are checked again at that point, and any exception is
                                // logged rather than thrown.
                                if (!isActivityDestroyed && toolbarModel.shouldShowFab()) {
                                    fab.show()
                                }
                            } catch (e: Exception) {
                                logError(e)
                            }
                        }
                    })
                } else {
                    fab.hide()
                }
            } else {
                if (hasIcon) {
                    fab.show()
                } else {
                    fab.hide()
                }
            }
        })

        // One color set drives every tinted element: toolbar, title, both icons, search field,
        // adapter and FAB.
        app.getWallpaperManager().getColors().observe(this, Observer { colors ->
            if (colors != null) {
                ThemeUtils.tintToolbar(colors.getScheme(), toolbar)
                toolbarText.setTextColor(colors.getTextColor())
                DrawableCompat.setTint(backIcon, colors.getTextColor())
                DrawableCompat.setTint(moreIcon, colors.getTextColor())
                searchView.setColors(colors.getAccentColor(), colors.getTextColor())
                adapter.setColors(colors.getScheme(), colors.getTextColor())
                app.toolbarModel.applyFabColors(fab, colors.getAccentColor(), colors.getScheme())
            }
        })
        app.getUiState().getScrollHintVisible().observe(this, Observer { visible ->
            if (visible != null) {
                scrollController.setHintVisible(visible)
            }
        })
        // The UI state and overlay host are attached only after all observers are registered.
        app.getUiState().attach(this)
        app.getOverlayHost().attach(this)
    }

    override fun onGlobalLayout() {
        // Removed at once so the work below runs only for the first layout; insets that change
        // later come through onApplyWindowInsets.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Set before the destroyed check so onApplyWindowInsets stops waiting even if this layout
        // is skipped.
        isLayoutReady = true
        if (isActivityDestroyed) {
            return
        }

        updateLayoutInsets()

        // Second try for the wallpaper window token, in case onStart ran before the decor view had
        // one.
        windowTokenOrNull()?.let { windowToken ->
            app.getWallpaperManager().setWindowToken(windowToken)
        }
    }

    private fun updateLayoutInsets() {
        val statusBarHeight = layoutMetrics.getStatusBarHeight()
        val navBarHeight = layoutMetrics.getNavBarHeight()

        val topParams = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        // Layout params are reassigned only when the value differs, sparing a needless relayout.
        if (topParams.guideBegin != statusBarHeight) {
            topParams.guideBegin = layoutMetrics.getStatusBarHeight()
            topGuideline.layoutParams = topParams
        }

        val bottomParams = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != navBarHeight) {
            bottomParams.guideEnd = layoutMetrics.getNavBarHeight()
            bottomGuideline.layoutParams = bottomParams
        }

        // Bottom scrim is 8 dp plus the nav bar, but at least the metrics minimum; e.g. density 3
        // and a 48 px nav bar give 24 + 48 = 72 px before that floor.
        val bottomScrimBase = (layoutMetrics.getDensity() * 8f).toInt() + navBarHeight
        val bottomScrimHeight = bottomScrimBase.coerceAtLeast(layoutMetrics.getMinBottomScrimHeight())

        // Top scrim is 2.5 times the status bar, truncated, with the metrics minimum as a floor; a
        // 63 px status bar gives 157 px.
        val topScrimHeight = (statusBarHeight * 2.5).toInt().coerceAtLeast(layoutMetrics.getMinTopScrimHeight())

        scrollController.updateHeights(statusBarHeight, bottomScrimHeight)

        topScrim.run {
            layoutParams = layoutParams.apply {
                height = topScrimHeight
            }
        }

        // The bottom scrim is used only when the nav bar is taller than the
        // max_gesture_nav_bar_size dimension; otherwise it is GONE.
        val showNavScrim = navBarHeight > ResourceUtils.getDimenPx(this, R.dimen.max_gesture_nav_bar_size)
        bottomScrim.visibility = if (showNavScrim) View.VISIBLE else View.GONE
        if (showNavScrim) {
            bottomScrim.run {
                layoutParams = layoutParams.apply {
                    height = bottomScrimHeight
                }
            }
        }

        // Scrollbar top margin is 1.5 times the status bar height; the bottom margin equals the
        // scrim height only when the scrim is shown, else 0.
        scrollView.setScrollbarMargins((statusBarHeight * 1.5f).toInt(), if (showNavScrim) bottomScrimHeight else 0)

        // Uses the root view's height, which is valid here because this runs only after the first
        // layout.
        layoutMetrics.setScreenHeight(rootView.height)

        updateToolbarHeight()
        updateClipBounds()

        // One layout pass and redraw picks up all the params changed above.
        rootView.requestLayout()
        rootView.invalidate()
    }

    private fun updateToolbarHeight() {
        toolbar.run {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                // Toolbar height is the metrics' toolbar area minus its offset.
                height = layoutMetrics.getToolbarAreaHeight() - layoutMetrics.getToolbarOffset()
            }
        }

        // The clip rectangle depends on the toolbar's height and position, so it is recomputed
        // after each resize.
        updateClipBounds()
    }

    private fun updateClipBounds() {
        scrollView.clipBounds = if (toolbarShown) {
            // While the toolbar is shown the scroll view is clipped from the toolbar's vertical
            // middle down; e.g. y 63 and height 112 give a top edge of 119. A null rectangle
            // removes clipping.
            Rect(0, (toolbar.y + (toolbar.height / 2f)).toInt(), scrollView.width, scrollView.height)
        } else null
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?,
                                           key: String?) {
        // Only the status-bar key matters here; every other preference change is ignored.
        if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
            updateStatusBarVisibility()
        }
    }

    override fun onPurchaseStateChanged(state: PurchaseManager.State) {
        updateStatusBarVisibility()
    }

    private fun updateStatusBarVisibility() {
        // Hiding needs both the preference and pro state; with the preference on but no pro
        // purchase the status bar stays visible.
        val hideStatusBar = app.getPreferences().getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
                && app.getPurchaseManager().getState().isPro()
        setStatusBarHidden(hideStatusBar)
    }

    fun windowTokenOrNull(): IBinder? {
        // Once a token is cached it is returned directly; peekDecorView returns the decor view
        // only if it already exists, and a null result leaves the field null so a later call tries
        // again.
        windowToken?.let { return it }
        window.peekDecorView()?.let {
            windowToken = it.windowToken
        }
        return windowToken
    }

    private fun setRotationAllowed(allowed: Boolean) {
        // With rotation disallowed, NOSENSOR makes the orientation ignore the device sensor.
        requestedOrientation = when {
            allowed -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
    }

    private fun setToolbarVisible(visible: Boolean) {
        // Repeated calls with the same state return early, so running animations are not
        // restarted.
        if (toolbarShown == visible) {
            return
        }

        toolbarShown = visible

        // Clip bounds follow toolbarShown, so they are updated before any animation starts.
        updateClipBounds()

        if (visible) {
            // Slides down from one toolbar height above its resting place over 300 ms; on screen
            // id 5 the search field expands only when the slide ends.
            TranslateAnimation(0f, 0f, -toolbar.bottom.toFloat(), 0f)
                    .apply {
                        duration = 300
                        interpolator = Interpolators.decelerate()
                        setAnimationListener(object : SimpleAnimationListener() {
                            override fun onAnimationEnd(animation: Animation) {
                                if (app.navigator.getCurrentScreenId() == 5) {
                                    app.getUiState().setSearchExpanded(true)
                                }
                            }
                        })
                    }
                    .also(toolbar::startAnimation)

            // Made visible at once so the slide-in animation can be seen.
            toolbar.visibility = View.VISIBLE
        } else {
            // Any open overflow menu is closed before the toolbar leaves.
            closeOptionsMenu()

            // The slide-out runs only when the toolbar is visible; at the end it becomes
            // INVISIBLE, which keeps it laid out so toolbar.bottom still gives the slide distance
            // next time.
            if (toolbar.visibility == View.VISIBLE) {
                TranslateAnimation(0f, 0f, 0f, -toolbar.bottom.toFloat())
                        .apply {
                            duration = 250
                            interpolator = Interpolators.accelerate()
                            setAnimationListener(object : SimpleAnimationListener() {
                                override fun onAnimationEnd(animation: Animation) {
                                    if (!isActivityDestroyed) {
                                        toolbar.visibility = View.INVISIBLE
                                    }
                                }
                            })
                        }.also(toolbar::startAnimation)
            }
        }
    }

    private fun openProPurchase() {
        PurchaseProActivity.start(app, this)
    }

    fun openSettings() {
        // On the first opening the settings hint is cleared and a flag is stored, so this branch
        // runs once per install of the preference.
        if (!app.getPreferences().getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            app.getUiState().getShowSettingsHint().setValue(false)
            app.getPreferences().edit().putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true).apply()
        }
        app.getAnalytics().logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        // Settings slide in from the bottom while this screen slides out at the top.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    @SuppressLint("SwitchIntDef")
    fun handleAction(action: Int, data: Any?) {
        // Codes not listed do nothing; codes 1, 40, 41 and 42 check the data's type and ignore
        // data of any other type.
        when (action) {
            0 -> scrollController.scrollToTop()
            1 -> if (data is RecyclerView.ViewHolder) {
                scrollController.scrollTo(data)
            }
            2 -> openSettings()
            3 -> app.getIntroManager().show(this)
            6 -> adapter.refresh()
            7 -> adapter.setEditing(false)
            8 -> adapter.reset()
            9 -> SupportActions.openFeedback(app, this)
            10 -> SupportActions.openShare(app, this)
            13 -> {
                // Codes 13 and 14 open the same web view activity and differ only in the type
                // extra, 1 or 2.
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 1)
                startActivity(intent)
            }
            14 -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 2)
                startActivity(intent)
            }
            15 -> NotificationDialogs.requestAccess(app.notificationHelper, app, this)
            16 -> app.scrollbarModel.refresh(adapter)
            17 -> app.getWallpaperManager().openPicker(this)
            18 -> ActivityResultHelper.requestPermissions(this)
            26 -> NotificationDialogs.showSettings(app.notificationHelper, app, this)
            27 -> recreate()
            28 -> app.getWidgetManager().pickWidget(this)
            29 -> scrollController.setFastScrollEnabled(true)
            30 -> scrollController.setFastScrollEnabled(false)
            31 -> setLightSystemBars(false, false)
            32 -> setLightSystemBars(true, false)
            33 -> {
                startActivity(Intent(this, NiagaraStreamActivity::class.java))
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
            }
            34 -> openProPurchase()
            35 -> {
                SesameFrontend.setIntegrationDialog(app.context,
                        R.layout.dialog_sesame_confirmation,
                        R.id.button_positive,
                        R.id.button_negative)
                SesameFrontend.showIntegrationDialog(this)
            }
            36 -> NotificationDialogs.showHelp(app.notificationHelper, app, this)
            37 -> ScreenshotTaker(app, this, rootView)
            38 -> SupportActions.openHelp(this)
            39 -> SupportActions.openAbout(app, this)
            40 -> if (data is Point) {
                windowTokenOrNull()?.let { windowToken ->
                    app.getWallpaperManager().sendTap(windowToken, data)
                }
            }
            41 -> if (data is CharSequence) {
                titleController.showMessage(data)
            }
            42 -> if (data is IconRequest) {
                app.getIconManager().request(this, data)
            }
            43 -> app.weather.getProvider()?.requestLocation(this)
            44 -> app.navigator.showWidgetSettings()
        }
    }

    // Hidden commands typed into the search field as "/command"
    @SuppressLint("ApplySharedPref")
    private fun runSecretCommand(input: String): Boolean {
        // Lowercased with all whitespace removed, so "Widget Default" and "widgetdefault" match
        // the same branch.
        val command = input.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
        when (command) {
            "ibims1toolbar" -> app.navigator.enableToolbarMode()
                    .also { app.navigator.getToolbarScreen().refresh() }
            "onboarding" -> OnboardingFlow(app, true)
            "infotest" -> app.navigator.switchScreen(InfoTestScreen(app))
            "demo" -> app.getDemoMode().enable()
                    .also { app.navigator.switchToHomeScreen() }
            "notification", "notifications" -> NotificationDialogs.showDebugInfo(app, this)
            "dumpusage", "usagedump" -> SupportActions.dumpUsage(app, this)
            "purchase", "purchases", "receipt", "receipts", "order", "orders", "ordernumber", "ordernumbers" -> app.getPurchaseManager().showPurchases(this)
            "restore", "restorepurchases" -> app.getPurchaseManager().restorePurchases()
            "clearpurchases" -> app.getPurchaseManager().clearPurchases()
            "widgetdefault" -> app.getWidgetManager().setWidgetStyle(0)
                    .also { app.navigator.switchToHomeScreen() }
            "widgetfilled" -> app.getWidgetManager().setWidgetStyle(2)
                    .also { app.navigator.switchToHomeScreen() }
            "screenshot" -> {
                // Toggles an overlay: if the listener view exists it is removed, otherwise it is
                // inflated and added, and each tap on it takes a screenshot after a 2-second
                // delay.
                val view: View? = rootView.findViewById(R.id.screenshot_listener)

                if (view != null) {
                    rootView.removeView(view)
                } else {
                    val listenerView = layoutInflater.inflate(R.layout.screenshot_listener, rootView, false)
                    rootView.addView(listenerView)
                    listenerView.setOnClickListener {
                        app.launch {
                            delay(2000)
                            ScreenshotTaker(app, this, rootView)
                        }
                    }
                }

                app.navigator.switchToHomeScreen()
            }
            "legacyweather" -> app.getPreferences().edit().putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true).apply()
            "swapaglance" -> {
                app.navigator.switchToHomeScreen()
                app.navigator.getGlance().swap()
            }
            "bundlecharacters" -> {
                // Reads the current value, defaulting to true, and the toast names the new state;
                // after 2 seconds the inverse is written with commit, which is synchronous, so it
                // is stored before the restart.
                val enabled =  app.getPreferences().getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS",
                        true)

                Toast.makeText(this, "Character bundling " + if (enabled) "disabled" else "enabled", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({
                    app.getPreferences().edit().putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !enabled)
                            .commit()
                    RestartHelper.restart(this)
                }, 2000)
            }
            "pro" -> openProPurchase()
            "clearlocation" -> app.weather.getProvider()?.clearLocation()
            "2019" -> {
                // Without pro this returns false, so the query is submitted as a normal search.
                if (!app.getPurchaseManager().getState().isPro()) {
                    return false
                }
                app.navigator.switchToHomeScreen()
                app.getOverlayHost().show(CelebrationOverlay(app))
            }
            else -> {
                // Dotted commands carry arguments: "resize.300.400" gives width 300 and height
                // 400, while a wrong part count or a non-integer part returns false.
                val commandSplit = command.split('.')

                when (commandSplit[0]) {
                    "resize" -> {
                        if (commandSplit.size != 3) {
                            return false
                        }
                        val width = commandSplit[1].toIntOrNull()
                                ?: return false
                        val height = commandSplit[2].toIntOrNull()
                                ?: return false
                        // The width goes to the layout metrics; the height applies only when the
                        // selected item is a WidgetEntry and is persisted in a coroutine.
                        app.getLayoutMetrics().setWidgetWidth(width)
                        app.getLayoutMetrics().applyChanges()
                        (app.getWidgetHost().getSelection().getItem() as? WidgetEntry)?.let { widget ->
                            widget.setHeight(height)
                            app.launch {
                                widget.persist()
                            }
                        }
                        app.navigator.switchToHomeScreen()
                    }
                    else -> return false
                }
            }
        }
        // Every matched command ends here with this toast and returns true; unmatched or rejected
        // input returns false earlier.
        Toast.makeText(this, "\uD83D\uDCA1", Toast.LENGTH_SHORT).show()

        return true
    }

    /**
     * Lays the content out as if the navigation bar were hidden, so the layout reaches under it
     * and the nav bar inset is handled by the guideline and scrim code.
     */
    override fun getSystemUiFlags(): Int = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    companion object
}
