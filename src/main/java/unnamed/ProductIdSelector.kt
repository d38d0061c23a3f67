/*
 * Maps a Purchase to its product id, usable wherever a (Purchase) -> String function is expected.
 */
package unnamed

import com.android.billingclient.api.Purchase

object ProductIdSelector : Function1<Purchase, String> {
    override fun invoke(purchase: Purchase): String {
        return purchase.productId
    }
}
