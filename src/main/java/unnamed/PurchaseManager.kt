package unnamed

import android.app.Activity
import android.app.AlertDialog
import dralalio.launcher.core.AppContext

/**
 * The pro purchase state and the purchases that the billing service reports.
 */
class PurchaseManager(private val app: AppContext) {
    interface Listener {
        fun onPurchaseStateChanged(state: State)
    }

    class State(private val pro: Boolean) {
        fun isPro() = pro
    }

    private val listeners = ArrayList<Listener>()
    private var state = State(false)

    fun getState() = state

    fun addListener(listener: Listener, notify: Boolean) {
        listeners.add(listener)
        if (notify) listener.onPurchaseStateChanged(state)
    }

    fun removeListener(listener: Listener) = listeners.remove(listener)

    fun updateState() = listeners.forEach { it.onPurchaseStateChanged(state) }

    fun showPurchases(activity: Activity) = AlertDialog.Builder(activity).setMessage("No purchases").show()

    fun restorePurchases() = updateState()

    fun clearPurchases() {
        state = State(false)
        updateState()
    }
}
