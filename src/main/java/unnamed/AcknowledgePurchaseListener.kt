/*
 * Turns the billing library's acknowledgement result for one purchase into the outcome of a
 * suspended coroutine. Response code 0 marks the model busy and resumes normally. Any other code,
 * including a missing result, is logged and resumes with a PVException that carries a
 * PurchaseRetryAction for this purchase.
 */
package unnamed

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.report
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AcknowledgePurchaseListener(
    private val continuation: CancellableContinuation<Unit>,
    private val model: PurchaseManager,
    private val purchase: Purchase
) :
    AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult?) {
        val responseCode: Int? = result?.responseCode
        val recoveableGooglePlayFailure: Int
        if (responseCode == null || responseCode != 0) {
            // Codes 2 and 6 are only logged, -1 also refreshes the billing session, and any other
            // failure is also reported; all of them still end in the exception below.
            if (responseCode == null || responseCode != 2) {
                if (responseCode == null || responseCode != 6) {
                    if (responseCode != null && responseCode == -1) {
                        model.billingSession.refresh()
                    } else {
                        BRException(result).report()
                    }
                }
            }
            val exception: BRException = BRException(result)
            Logger.error(
                exception,
                "Acknowledgment failed"
            )
            // The PVException's first argument is 0 when the billing error counts as recoverable,
            // otherwise 6.
            if (exception.isRecoverable()) {
                recoveableGooglePlayFailure = 0
            } else {
                recoveableGooglePlayFailure = 6
            }
            this.continuation.resumeWithException(
                PVException(
                    recoveableGooglePlayFailure,
                    PurchaseRetryAction(this.purchase),
                    BRException(result)
                )
            )
        } else {
            model.setBusy()
            this.continuation.resume(Unit)
        }
    }
}
