/*
 * Per-package notification keys and the dialogs about notification access. NotificationDialogs
 * reads the access state and counts from NotificationHelper, which owns one Notifications per
 * package. requestAccess sends the user to the system notification listener settings, because that
 * screen is where access is granted.
 */
package dralalio.launcher.notification

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.core.NotificationHelper

class Notifications {
    val keys = HashSet<Long>()

    fun hasNotification(key: Long) = key in keys
}

interface NotificationItem {
    fun getNotifications(): Notifications
}

object NotificationDialogs {
    fun requestAccess(helper: NotificationHelper, app: AppContext, activity: Activity) =
        activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    fun showSettings(helper: NotificationHelper, app: AppContext, activity: Activity) =
        show(activity, R.string.notification_settings, activity.getString(if (helper.isAccessGranted()) R.string.notification_access_on else R.string.notification_access_off))

    fun showHelp(helper: NotificationHelper, app: AppContext, activity: Activity) =
        show(activity, R.string.notification_help_title, activity.getString(R.string.notification_help))

    /**
     * Shows the access state and, on a second line, the key count summed over all packages.
     */
    fun showDebugInfo(app: AppContext, activity: Activity) = show(activity, R.string.notification_settings,
        activity.getString(if (app.notificationHelper.isAccessGranted()) R.string.notification_access_on else R.string.notification_access_off)
            + "\n" + activity.getString(R.string.notification_count, app.notificationHelper.count()))

    /**
     * Every dialog has a single OK button that only dismisses it.
     */
    private fun show(activity: Activity, title: Int, message: String) =
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}
