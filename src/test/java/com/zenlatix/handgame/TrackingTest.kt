/*
 * Checks how the app handles bad or missing input. A hand cut to 20 landmarks is ignored, so even
 * a tight pinch fires no Bubbles shot, while the same frames with all landmarks do fire one.
 * Without camera permission the home status shows its message, no camera is made and a game still
 * runs. Granting later clears the status and creates the camera.
 */
package com.zenlatix.handgame

import android.Manifest
import android.content.pm.PackageManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class TrackingTest {
    @Test
    fun aHandWithFewerThan21LandmarksChangesNothing() {
        val a = Play.launch()
        Play.card(a, 1)
        val v = a.game!!
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        repeat(3) { Play.step(a, Play.handAt(v, 540f, 1200f).take(20)) }
        // Even this 0.03 pinch, far under the default threshold, leaves the vibrator unused when
        // only 20 points arrive.
        Play.step(a, Play.handAt(v, 540f, 1200f, pinch = 0.03f).take(20))
        assertEquals(0L, vibrator.milliseconds)
        repeat(3) { Play.step(a, Play.handAt(v, 540f, 1200f)) }
        Play.step(a, Play.handAt(v, 540f, 1200f, pinch = 0.03f))
        assertEquals(8L, vibrator.milliseconds)   // the shot's own haptic
    }

    @Test
    fun withoutCameraPermissionTheStatusSaysSoAndGamesStillOpen() {
        val a = Play.launch(grant = false)
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("مفيش إذن للكاميرا", a.home.statusText)
        Play.card(a, 3)
        assertNull(a.camera)
        Play.run(a.game!!, 500)
        // The game reaches mode 1 within 500 ms even though no camera feeds it.
        assertEquals(1, (a.game as GrabPuzzleView).mode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("", a.home.statusText)
        assertNotNull(a.camera)
    }
}
