/*
 * Small UI helpers: a shared Resources reference, drawable copies, a dimension lookup, keyboard
 * hiding, activity restart, interpolators, an empty animation listener, a screenshot writer and a
 * search view. ThemeUtils keeps one Resources reference, and updateResources must set it before
 * anything reads it. ScreenshotTaker draws the view on the calling thread and writes the PNG on
 * the IO dispatcher, so the file is complete only after that job ends.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import dralalio.launcher.core.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

object ThemeUtils {
    /**
     * Set only through updateResources; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resources: Resources
        private set

    fun updateResources(resources: Resources) { this.resources = resources }
    fun tintToolbar(scheme: Int, toolbar: Toolbar) = toolbar.setBackgroundColor(scheme)
}

object DrawableUtils {
    /**
     * newDrawable gives an instance whose mutate affects only the copy; with no constant state,
     * the drawable passed in is mutated itself.
     */
    fun mutateCopy(drawable: Drawable): Drawable = (drawable.constantState?.newDrawable() ?: drawable).mutate()
}

object ResourceUtils {
    fun getDimenPx(context: Context, res: Int) = context.resources.getDimensionPixelSize(res)
}

object InputUtils {
    fun hideSoftInput(context: Context, view: View?) =
        context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view?.windowToken, 0)
}

object RestartHelper {
    fun restart(activity: Activity) = activity.recreate()
}

object Interpolators {
    fun decelerate() = DecelerateInterpolator()
    fun accelerate() = AccelerateInterpolator()
}

open class SimpleAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}

/**
 * Draws the view and writes it as a PNG into the app's files.
 */
class ScreenshotTaker(app: AppContext, scope: CoroutineScope, view: View) {
    /**
     * The path is fixed at construction and holds the creation time in milliseconds; the bitmap is
     * written to it later.
     */
    val file = File(app.context.filesDir, "screenshot-${System.currentTimeMillis()}.png")

    init {
        // coerceAtLeast(1) keeps a view that is not laid out yet (width or height 0) from making
        // createBitmap throw; such a view gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Compression runs on the IO dispatcher after the constructor returns; the quality of 100
        // does not matter for PNG, which is lossless.
        scope.launch(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}

/**
 * Collapsing clears the query, so a collapsed field never takes focus back.
 */
class CustomSearchView(context: Context, attrs: AttributeSet?) : SearchView(context, attrs) {
    override fun setIconified(iconify: Boolean) {
        // The query is cleared without submitting before the view collapses.
        if (iconify) setQuery("", false)
        super.setIconified(iconify)
    }

    fun setColors(accent: Int, text: Int) {
        findViewById<TextView>(androidx.appcompat.R.id.search_src_text)?.run {
            setTextColor(text)
            highlightColor = accent
        }
    }
}
