package com.zenlatix.handgame

import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import kotlin.math.min

/** The rules the games rest on, played through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class RulesTest {
    /** Shows the hand for 200 ms (past the shot cooldown) and tells whether Bubbles fired a shot. */
    private fun shoots(a: MainActivity, hand: List<com.google.mediapipe.tasks.components.containers.NormalizedLandmark>): Boolean {
        ShadowVibrator.reset()
        Play.stepFor(a, 200) { listOf(hand) }
        return shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds == 8L
    }

    @Test
    fun bubblesPinchHasHysteresisAndIgnoresAHandSizeJump() {
        val a = Play.launch()
        Play.card(a, 1)
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f)))
        assertTrue(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.3f)))
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.55f)))   // between 0.45 and 0.62: still pinched
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.3f)))
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.7f)))    // released
        assertTrue(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.3f)))
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.7f)))
        // A hand twice the size in one frame is a detection error: its pinch is dropped.
        assertFalse(shoots(a, Play.hand(0.5f, 0.5f, s = 0.24f, pinch = 0.03f)))
        assertTrue(shoots(a, Play.hand(0.5f, 0.5f, pinch = 0.03f)))
    }

    @Test
    fun mealHoldsOneItemAcrossBothHands() {
        val a = Play.launch()
        Play.card(a, 4)
        val v = a.game!!
        val w = v.width.toFloat(); val h = v.height.toFloat()
        val cell = min(w / 14f, h / 10f); val gap = (w - 12 * cell) / 7
        fun food(i: Int, fist: Boolean) = Play.handAt(v, gap + cell + i * (2 * cell + gap), h * (0.78f + (i % 2) * 0.1f), fist = fist)
        Play.stepFor(a, 300) { listOf(food(0, false), food(3, false)) }
        sounds().clearPlayed()
        Play.stepFor(a, 100) { listOf(food(0, true), food(3, false)) }
        assertTrue(sounds().wasResourcePlayed(R.raw.grab))
        sounds().clearPlayed()
        Play.stepFor(a, 300) { listOf(food(0, true), food(3, true)) }
        assertFalse(sounds().wasResourcePlayed(R.raw.grab))
    }

    @Test
    fun grabReturnsAPictureHomeOnlyAfterItsHandIsLostFor3Seconds() {
        val a = Play.launch()
        Play.card(a, 3)
        val v = a.game!!
        val w = v.width.toFloat(); val h = v.height.toFloat()
        fun pic(i: Int, fist: Boolean) = Play.handAt(v, w * (0.12f + i * 0.19f), h * (0.66f + (i % 2) * 0.13f), fist = fist)
        fun grabs(i: Int): Boolean {
            Play.stepFor(a, 300) { listOf(pic(i, false)) }
            sounds().clearPlayed()
            Play.stepFor(a, 100) { listOf(pic(i, true)) }
            return sounds().wasResourcePlayed(R.raw.grab)
        }
        assertTrue(grabs(0))
        Play.stepFor(a, 1500) { emptyList() }
        sounds().clearPlayed()
        Play.stepFor(a, 400) { listOf(pic(2, true)) }
        assertFalse(sounds().wasResourcePlayed(R.raw.grab))   // the fist is back, still holding picture 0
        Play.stepFor(a, 3200) { emptyList() }
        assertTrue(grabs(0))    // picture 0 went home and is free
    }

    @Test
    fun theClockEndsARoundOnce() {
        val a = Play.launch()
        Play.card(a, 5)
        val v = a.game as SmashGameView
        var ends = 0
        val save = v.onGameOver!!
        v.onGameOver = { ends++; save(it) }
        Play.run(v, 59_000)
        assertEquals(1, v.mode)
        Play.run(v, 3_000)
        assertEquals(2, v.mode)
        Play.run(v, 1_000)
        assertEquals(1, ends)
    }
}
