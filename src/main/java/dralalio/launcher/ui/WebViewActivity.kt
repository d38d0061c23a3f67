/*
 * Shows one of two web pages in a full-screen WebView. The int extra picks the page: 2 loads the
 * second URL resource, and any other value or a missing extra loads the first.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getIntExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 1)
        setContentView(WebView(this).apply { loadUrl(getString(if (type == 2) R.string.web_view_url_2 else R.string.web_view_url_1)) })
    }
}
