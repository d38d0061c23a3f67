/*
 * Runs the launcher's home screen under Robolectric on a fixed 411×891 dp xxhdpi screen with
 * native graphics. It installs the apps named in the apps system property (Camera, Maps and Clock
 * when unset), prints the home rows and saves a PNG of the whole window.
 */
package dralalio.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start: `mvn -q test -Dtest=StartHome -Dapps="Maps,Camera"`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartHome {
    @Test
    fun start() {
        // Names are split on commas and trimmed, so "Maps, Camera" installs two apps.
        Phone.install(*System.getProperty("apps", "Camera,Maps,Clock").split(',').map(String::trim).toTypedArray())
        val activity = Phone.start().get()
        Phone.rows(activity).forEach(::println)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the 100 quality
        // argument has no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/home.png")
    }
}
