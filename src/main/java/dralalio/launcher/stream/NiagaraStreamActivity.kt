/*
 * Shows the titles of the loaded posts in a plain ListView after a refresh.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch

class NiagaraStreamActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        val app = context()
        // The coroutine runs in AppContext's process-wide main scope, not this activity's. The
        // list is filled on the main thread once refreshPosts returns.
        app.launch {
            StreamModel().refreshPosts()
            list.adapter = ArrayAdapter(this@NiagaraStreamActivity, android.R.layout.simple_list_item_1,
                app.postSource().repository().posts.map { it.title })
        }
    }
}
