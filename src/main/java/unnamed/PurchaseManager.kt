/*
 * Holds the pro purchase state and tells listeners when it changes. The setters only change
 * fields; updateState builds a new State from them and notifies every listener, so callers set the
 * fields first and then call updateState. verifyAndAcknowledgePurchases queries the purchases,
 * checks each signature, acknowledges those not yet acknowledged and stores the list, and pro is
 * true once the stored list is not empty. Errors come out as PVException, whose action
 * PurchaseFragment runs on resume.
 */
package unnamed

import android.app.Activity
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.core.AppContext
import dralalio.launcher.util.BRException
import dralalio.launcher.util.Dialogs
import dralalio.launcher.util.PVException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * The pro purchase state: purchases that the billing service reports count once verified.
 */
class PurchaseManager(val app: AppContext) {
    interface Listener {
        fun onPurchaseStateChanged(state: State)
    }

    /**
     * A snapshot: later field changes reach listeners only through a new State built by
     * updateState.
     */
    class State(private val pro: Boolean, val verifying: Boolean, val verificationFailed: Boolean,
                val reconnecting: Boolean, val busy: Boolean, val error: PVException?) {
        fun isPro() = pro
    }

    class BillingSession(val client: BillingClient) {
        fun refresh() = client.startConnection()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs a
     * launch at once when the caller is already on the main thread.
     */
    inner class BillingScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) {
        /**
         * Starts the connection in an async child; the Deferred holds whatever startConnection
         * returns.
         */
        fun reconnect() = async { billingSession.refresh() }
    }

    val billingSession = BillingSession(BillingClient())
    val scope = BillingScope()
    private val listeners = ArrayList<Listener>()
    /**
     * Changed only by setPurchases and clearPurchases.
     */
    private var verified: List<Purchase> = emptyList()
    private var verifying = false
    private var verificationFailed = false
    private var reconnecting = false
    private var busy = false
    private var error: PVException? = null
    private var state = State(false, false, false, false, false, null)

    fun getState() = state

    fun addListener(listener: Listener, notify: Boolean) {
        listeners.add(listener)
        // With notify true, the new listener gets the current state at once instead of waiting for
        // the next change.
        if (notify) listener.onPurchaseStateChanged(state)
    }

    fun removeListener(listener: Listener) = listeners.remove(listener)
    fun setVerifying(value: Boolean) { verifying = value }
    fun setVerificationFailed(value: Boolean) { verificationFailed = value }
    fun setReconnecting(value: Boolean) { reconnecting = value }
    fun setBusy() { busy = true }
    fun setVerificationError(e: PVException?) { error = e }
    fun setPurchases(purchases: List<Purchase>) { verified = purchases }

    fun updateState() {
        // pro comes from the verified list: one stored purchase or more makes isPro true.
        state = State(verified.isNotEmpty(), verifying, verificationFailed, reconnecting, busy, error)
        listeners.forEach { it.onPurchaseStateChanged(state) }
    }

    fun showPurchases(activity: Activity) {
        // Only the purchase list from the query result is used.
        val purchases = billingSession.client.queryPurchases().second
        Dialogs.show(activity, "Purchases", if (purchases.isEmpty()) "No purchases"
            else purchases.joinToString("\n") { ProductIdSelector(it) + " " + it.orderId })
    }

    fun restorePurchases() = scope.launch {
        setVerifying(true)
        // Listeners see verifying as true before verification starts.
        updateState()
        PurchaseVerificationRunner(this@PurchaseManager, Ref.LongRef(), Ref.IntRef(), Ref.IntRef())
    }

    fun clearPurchases() {
        verified = emptyList()
        error = null
        verificationFailed = false
        // Resets the purchases, the error and the failure flag, then publishes them; verifying,
        // reconnecting and busy keep their values.
        updateState()
    }

    fun buy(activity: Activity, type: ProPurchaseType) =
        billingSession.client.launchBillingFlow(activity, type.name.lowercase())
}

/**
 * Verifies each reported purchase's signature with KeyMaterial's key and acknowledges the
 * verified ones that are not yet acknowledged.
 */
suspend fun verifyAndAcknowledgePurchases(model: PurchaseManager, verified: Ref.BooleanRef) {
    // Splits the query result into the billing result and the purchase list.
    val (result, purchases) = model.billingSession.client.queryPurchases()
    if (result.responseCode != 0) {
        val exception = BRException(result)
        // An error that BRException reports as recoverable maps to code 0 and any other to 6; the
        // original exception is kept as the cause.
        throw PVException(if (exception.isRecoverable()) 0 else 6, null, exception)
    }
    // The key is created only when there is a purchase to check, so an empty list never reaches
    // key creation; an IOException there becomes a PVException with code 4.
    val key = if (purchases.isEmpty()) null else try {
        DeviceKeyVerifier.createKeyInfo(model.app.context, model.app.getPreferences()).publicKey
    } catch (e: IOException) {
        throw PVException(4, null, e)
    }
    for (purchase in purchases) {
        // The signature is Base64 text over the purchase's original JSON. The first failure ends
        // the loop with a retry action for that purchase, so the purchases after it are neither
        // checked nor acknowledged.
        if (!DeviceKeyVerifier.verifySignature(key!!, purchase.originalJson.toByteArray(), Base64.decode(purchase.signature, Base64.DEFAULT))) {
            throw PVException(4, PurchaseRetryAction(purchase), null)
        }
        // Suspends until the continuation is resumed, so acknowledgements run one at a time;
        // purchases already acknowledged are skipped.
        if (!purchase.isAcknowledged) suspendCancellableCoroutine { continuation ->
            model.billingSession.client.acknowledgePurchase(purchase.purchaseToken, AcknowledgePurchaseListener(continuation, model, purchase))
        }
    }
    // The list is stored only after every purchase has passed, and verified.element is set last,
    // so a throw leaves both unchanged.
    model.setPurchases(purchases)
    verified.element = true
}

class PurchaseRetryAction(private val purchase: Purchase) : Function1<PurchaseFragment, Unit> {
    override fun invoke(fragment: PurchaseFragment) {
        // A retry runs restorePurchases again, which checks all purchases from the start.
        fragment.manager.restorePurchases()
    }
}

object Logger {
    fun error(e: Throwable, message: String) = Log.e("Launcher", message, e)
}
