package com.zenlatix.handgame

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: runs the app with Robolectric as its host at a phone size, lets frames run,
 * and writes the screen to target/screen.png. Not part of the default test run:
 *   mvn test -Dtest=AppLauncher [-Dcard=1..6] [-Dms=1500]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val a = Play.launch()
        System.getProperty("card")?.toIntOrNull()?.let { Play.card(a, it) }
        val screen = a.window.decorView
        Play.run(a.game ?: a.home, System.getProperty("ms")?.toLongOrNull() ?: 1500) {
            a.camera?.let { org.robolectric.Shadows.shadowOf(it).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { i -> (i * 7).toByte() }) }
        }
        val out = File("target/screen.png")
        out.outputStream().use { Play.draw(screen).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${out.absolutePath}")
    }
}
