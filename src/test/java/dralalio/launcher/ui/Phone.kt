/*
 * Gives the tests a package manager with launcher apps, a started home activity, and a way to read
 * the rows the home list shows.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The phone that the tests and the start command run the launcher on.
 */
object Phone {
    fun install(vararg labels: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for (label in labels) {
            // The package is "app." plus the label lowercased with everything but letters and
            // digits removed, so "App 3" becomes app.app3 with activity app.app3.Main.
            val pkg = "app." + label.lowercase().filter(Char::isLetterOrDigit)
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    name = "$pkg.Main"
                    nonLocalizedLabel = label
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and the extra idle runs work it
     * posted on the main looper before the controller is returned.
     */
    fun start(): ActivityController<HomeActivity> =
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().also { shadowOf(android.os.Looper.getMainLooper()).idle() }

    fun rows(activity: HomeActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Measuring and laying out by hand at 1080 by 4000 px makes the RecyclerView create its
        // children. Only rows that fit that height are returned, and every child must be a
        // TextView or the cast throws.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }
}
