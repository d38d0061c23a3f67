// Stand-in for Google's billing library, which no registry serves. It answers unpaid: it holds no
// purchases unless a test hands it one with addPurchase, and every purchase flow ends unpaid.
package com.android.billingclient.api

import android.app.Activity

class BillingResult(val responseCode: Int)

class Purchase(
    val productId: String,
    val orderId: String,
    val originalJson: String,
    val signature: String,
    val purchaseToken: String,
    var isAcknowledged: Boolean = false
)

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult?)
}

class BillingClient {
    private val purchases = ArrayList<Purchase>()

    /** The code that every call answers with until the next startConnection. */
    var responseCode = 0

    fun startConnection() { responseCode = 0 }

    fun queryPurchases(): Pair<BillingResult, List<Purchase>> =
        BillingResult(responseCode) to if (responseCode == 0) purchases.toList() else emptyList()

    /**
     * Calls the listener at once on the caller's thread, where the real client answers
     * asynchronously.
     */
    fun acknowledgePurchase(purchaseToken: String, listener: AcknowledgePurchaseResponseListener) {
        if (responseCode == 0) purchases.filter { it.purchaseToken == purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(responseCode))
    }

    /** Ends as a cancelled flow (code 1): nothing is bought. */
    fun launchBillingFlow(activity: Activity, productId: String) = BillingResult(1)

    fun addPurchase(purchase: Purchase) = purchases.add(purchase)
}
