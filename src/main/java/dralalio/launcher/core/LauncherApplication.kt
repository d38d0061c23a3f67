/*
 * Holds the single AppContext for the process, built lazily on first access. instance is available
 * once onCreate has run.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context

class LauncherApplication : Application() {
    val appContext by lazy { AppContext(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: LauncherApplication
            private set

        fun get(context: Context): AppContext = (context.applicationContext as LauncherApplication).appContext
    }
}
