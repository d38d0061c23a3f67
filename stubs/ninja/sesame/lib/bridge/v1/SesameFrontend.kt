// Stand-in for the Sesame bridge library, which no registry serves: it shows the integration
// dialog from the given layout, and either button closes it.
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

object SesameFrontend {
    private var layout = 0
    private var positiveId = 0
    private var negativeId = 0

    fun setIntegrationDialog(context: Context, layout: Int, positiveId: Int, negativeId: Int) {
        this.layout = layout
        this.positiveId = positiveId
        this.negativeId = negativeId
    }

    fun showIntegrationDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(layout, null)
        val dialog = AlertDialog.Builder(activity).setView(view).show()
        val close = View.OnClickListener { dialog.dismiss() }
        view.findViewById<View>(positiveId).setOnClickListener(close)
        view.findViewById<View>(negativeId).setOnClickListener(close)
    }
}
