/*
 * Starts MainActivity under Robolectric with native graphics on a 360×640dp xxhdpi screen. It lets
 * Compose settle, then draws the window's decor view into a bitmap and writes it out as a PNG.
 */
package com.belvadex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host does (ParoApplication, then MainActivity, with the stand-ins of
 * stubs/) and saves what the screen shows to target/pantalla.png. Not a test: run it with
 * `bash test.sh -Dtest=IniciarApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class IniciarApp {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun iniciar() {
        val app = abrirApp()
        // Waiting for idle first lets the first composition and layout finish, so the decor view
        // has its final size and content before it is drawn.
        compose.waitForIdle()
        app.onActivity { activity ->
            val vista = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so the image covers the whole
            // window at device pixels.
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
