/*
 * Exception types for the launcher and the purchase flow, plus a process-wide log of reported
 * errors. report records a throwable in reportedErrors and logs it as a warning under the tag
 * "Launcher". The list keeps growing for the life of the process.
 */
package dralalio.launcher.util

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingResult
import unnamed.PurchaseFragment

class SIException(message: String) : Exception(message)

/**
 * A billing call that failed; disconnection, an unavailable service and a plain error may pass.
 */
class BRException(val result: BillingResult?) : Exception("Billing response " + result?.responseCode) {
    /**
     * A null result gives a null code, which is not in the set, so it counts as not recoverable.
     */
    fun isRecoverable() = result?.responseCode in setOf(-1, 2, 6)
}

/**
 * A failed purchase verification: code 0 may be retried, code 6 needs a new billing connection.
 */
class PVException(val code: Int, val action: ((PurchaseFragment) -> Unit)?, cause: Throwable?) :
    Exception("Purchase verification failed ($code)", cause) {
    fun isRetryable() = code == 0
    fun isFatal() = code == 6
}

val reportedErrors = ArrayList<Throwable>()

fun Throwable.report() {
    reportedErrors.add(this)
    Log.w("Launcher", this)
}

object Dialogs {
    fun show(context: Context?, title: String, message: String) =
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}
