/*
 * Hosts PurchaseFragment in the activity's content view; start opens it with a slide transition.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import unnamed.PurchaseFragment

class PurchaseProActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.pro)
        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, PurchaseFragment()).commitNow()
        }
    }

    companion object {
        fun start(app: AppContext, activity: Activity) {
            activity.startActivity(Intent(activity, PurchaseProActivity::class.java))
            // Must come right after startActivity so the animation applies to this transition.
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
        }
    }
}
