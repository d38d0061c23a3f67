package dralalio.launcher.core

import android.app.Application
import android.content.Context

class LauncherApplication : Application() {
    val appContext by lazy { AppContext(this) }

    companion object {
        fun get(context: Context): AppContext = (context.applicationContext as LauncherApplication).appContext
    }
}
