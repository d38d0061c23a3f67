package dralalio.launcher.stream

import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class NiagaraStreamActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ListView(this))
    }
}
