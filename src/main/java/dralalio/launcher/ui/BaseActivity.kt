/*
 * Keeps the window's system UI flags in step with three inputs: statusBarHidden, lightBars and the
 * subclass's getSystemUiFlags. Each setter recomputes the whole value in applySystemUiFlags. The
 * activity is also a main-thread coroutine scope, and its jobs are cancelled in onDestroy.
 */
package dralalio.launcher.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Applies the status bar and system bar flags to the window.
 */
@Suppress("DEPRECATION")
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private var statusBarHidden = false
    private var lightBars = 0
    private var topScrim: View? = null

    open fun getSystemUiFlags(): Int = 0

    fun setStatusBarHidden(hidden: Boolean) {
        statusBarHidden = hidden
        applySystemUiFlags()
    }

    fun setLightSystemBars(light: Boolean, navigationBar: Boolean) {
        // The light navigation bar flag applies only together with a light status bar; light=true
        // with navigationBar=false sets only the status bar flag.
        lightBars = if (!light) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                if (navigationBar) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        applySystemUiFlags()
    }

    /**
     * The top scrim only shades a shown status bar.
     */
    fun setScrimListener(top: View, bottom: View) {
        topScrim = top
        applySystemUiFlags()
    }

    private fun applySystemUiFlags() {
        // Layout always extends behind the system bars with stable insets; fullscreen is added
        // only while the status bar is hidden.
        window.decorView.systemUiVisibility = getSystemUiFlags() or lightBars or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or if (statusBarHidden) View.SYSTEM_UI_FLAG_FULLSCREEN else 0
        // INVISIBLE keeps the scrim's space in the layout while hiding it.
        topScrim?.visibility = if (statusBarHidden) View.INVISIBLE else View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope on destroy, which stops coroutines started with launch on this
        // activity.
        cancel()
    }
}
