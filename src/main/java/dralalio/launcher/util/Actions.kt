/*
 * Helpers run from menu actions: support intents and dialogs, permission requests, and forwarding
 * of activity results. Shared text always goes through a chooser.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import unnamed.BlacklistEntry

object SupportActions {
    /**
     * ACTION_SENDTO with a mailto URI limits the choice to mail apps, addressed to the
     * feedback_email resource.
     */
    fun openFeedback(app: AppContext, activity: Activity) = activity.startActivity(Intent(Intent.ACTION_SENDTO,
        Uri.parse("mailto:" + activity.getString(R.string.feedback_email))).putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)))

    fun openShare(app: AppContext, activity: Activity) = share(activity, activity.getString(R.string.share_text))

    fun openHelp(activity: Activity) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.help_url))))

    fun openAbout(app: AppContext, activity: Activity) {
        // Shows the version name of the installed package.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(version).setPositiveButton(android.R.string.ok, null).show()
    }

    fun dumpUsage(app: AppContext, activity: Activity) =
        share(activity, BlacklistEntry.installed(app).joinToString("\n") { it.name + " " + it.intent.component!!.packageName })

    private fun share(activity: Activity, text: String) =
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
}

object ActivityResultHelper {
    private const val REQUEST_PERMISSIONS = 18

    fun requestPermissions(activity: Activity) {
        // Requests every permission the manifest declares; when the package declares none, the
        // array is null and nothing is requested.
        val requested = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        activity.requestPermissions(requested ?: return, REQUEST_PERMISSIONS)
    }

    fun onRequestPermissionsResult(activity: Activity, app: AppContext, requestCode: Int, grantResults: IntArray) {
        // Ignores the request code and the results. The location is refreshed whenever coarse
        // location is granted at this point, whichever request finished.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            app.weather.getProvider()?.updateLocation()
        }
    }

    /**
     * Any result, whatever its codes, only refreshes the current screen.
     */
    fun onActivityResult(app: AppContext, activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = app.navigator.getCurrentScreen().refresh()
}
