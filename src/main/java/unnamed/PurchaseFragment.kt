/*
 * Shows one buy button for each ProPurchaseType, labeled with the enum name, and starts the
 * purchase through the application's PurchaseManager. On resume it runs the action carried by the
 * manager's current error, if there is one, so a failed verification can offer a retry when the
 * page comes back.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import dralalio.launcher.core.LauncherApplication

/**
 * The pro page: a buy button for each kind of pro purchase.
 */
class PurchaseFragment : Fragment() {
    /**
     * Looked up through requireContext on every access, so it works only while the fragment is
     * attached.
     */
    val manager get() = LauncherApplication.get(requireContext()).getPurchaseManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            ProPurchaseType.values().forEach { type ->
                addView(Button(context).apply {
                    text = type.name
                    setOnClickListener { buy(type) }
                })
            }
        }

    override fun onResume() {
        super.onResume()
        manager.getState().error?.action?.invoke(this)
    }

    private fun buy(type: ProPurchaseType) {
        // Any response code other than 0 shows a message naming the type.
        if (manager.buy(requireActivity(), type).responseCode != 0) {
            ShowMessageAction(this, type.name, "The purchase did not complete.").invoke(this)
        }
    }
}
