/*
 * Shows a single switch for hiding the status bar and saves each change straight to the launcher's
 * shared preferences.
 */
package dralalio.launcher.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = LauncherApplication.get(this).getPreferences()
        setContentView(SwitchCompat(this).apply {
            id = R.id.hide_status_bar
            setText(R.string.hide_status_bar)
            // Starts unchecked when the preference has never been written.
            isChecked = prefs.getBoolean(KEY, false)
            // apply updates the in-memory value at once and writes the file in the background.
            setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(KEY, checked).apply() }
        })
    }

    private companion object {
        const val KEY = "dralalio.launcher.key.HIDE_STATUS_BAR"
    }
}
