package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.AppContext

class PurchaseProActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.pro) })
    }

    companion object {
        fun start(app: AppContext, activity: Activity) {
            activity.startActivity(Intent(activity, PurchaseProActivity::class.java))
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
        }
    }
}
