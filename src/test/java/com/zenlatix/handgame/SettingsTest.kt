/*
 * Checks that choices made in the settings dialog reach the app. The dialog is opened by tapping
 * the gear on the home view. Its rows are reached by index: 0 is the skeleton checkbox, 1 the
 * sound checkbox and 3 the pinch seek bar. Each test flips one row and then watches for an effect:
 * a played sound, a game's flag, or the 8 ms vibration of a Bubbles shot.
 */
package com.zenlatix.handgame

import android.os.Vibrator
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class SettingsTest {
    /** Taps the gear and returns the settings dialog's rows. */
    private fun settings(a: MainActivity): LinearLayout {
        val h = a.home
        Play.draw(h)
        val d = h.resources.displayMetrics.density
        // The tap lands 36 dp in from the right and top edges. At the xxhdpi density of 3 that is
        // 108 px, so x is the view width less 108 and y is 108.
        Play.tap(h, h.width - 36f * d, 36f * d)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("الإعدادات", shadowOf(dialog).title)
        return shadowOf(dialog).view as LinearLayout
    }

    /** Calibrates Jump rope, which plays "success"; tells whether the sound played. */
    private fun calibrationSounds(a: MainActivity): Boolean {
        Play.sounds().clearPlayed()
        Play.card(a, 6)
        repeat(25) { Play.poseStep(a, Play.body()) }
        a.onBackPressed()
        return Play.sounds().wasResourcePlayed(R.raw.success)
    }

    @Test
    fun soundTurnedOffInTheDialogStaysOffAcrossLaunches() {
        val a = Play.launch()
        assertTrue(calibrationSounds(a))
        (settings(a).getChildAt(1) as CheckBox).performClick()
        assertFalse(calibrationSounds(a))
        // A fresh activity also stays silent, so the choice outlives the activity that made it.
        assertFalse(calibrationSounds(Play.launch()))
    }

    @Test
    fun skeletonTurnedOnReachesTheGames() {
        val a = Play.launch()
        (settings(a).getChildAt(0) as CheckBox).performClick()
        Play.card(a, 5)
        assertTrue((a.game as SmashGameView).showSkeleton)
    }

    @Test
    fun aLowerPinchSettingNeedsACloserPinch() {
        val a = Play.launch()
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        fun pinchFires(): Boolean {
            ShadowVibrator.reset()
            Play.card(a, 1)
            repeat(3) { Play.step(a, Play.handAt(a.game!!, 540f, 1200f)) }
            Play.step(a, Play.handAt(a.game!!, 540f, 1200f, pinch = 0.35f))
            a.onBackPressed()
            return vibrator.milliseconds == 8L
        }
        assertTrue(pinchFires())            // 0.35 is under the 0.45 default
        (settings(a).getChildAt(3) as SeekBar).progress = 0   // 0.25
        // With the threshold lowered, the same 0.35 pinch no longer counts as closed, so no 8 ms
        // shot vibration follows.
        assertFalse(pinchFires())
    }
}
