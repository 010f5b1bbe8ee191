package com.zenlatix.handgame

import android.os.Vibrator
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator

/** The rules the games rest on, played through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class RulesTest {
    /** Shows the hand for 200 ms (past the shot cooldown) and tells whether Bubbles fired a shot. */
    private fun shoots(a: MainActivity, hand: List<NormalizedLandmark>): Boolean {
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
        // A hand that stays at the new distance is taken at its new size after 320 ms.
        Play.stepFor(a, 400) { listOf(Play.hand(0.5f, 0.5f, s = 0.24f)) }
        assertTrue(shoots(a, Play.hand(0.5f, 0.5f, s = 0.24f, pinch = 0.03f)))
    }

    @Test
    fun mealHoldsOneItemAcrossBothHands() {
        val a = Play.launch()
        Play.card(a, 4)
        val v = a.game!!
        fun food(i: Int, fist: Boolean) = Play.mealFood(v, i).let { Play.handAt(v, it[0], it[1], fist = fist) }
        Play.stepFor(a, 300) { listOf(food(0, false), food(3, false)) }
        Play.sounds().clearPlayed()
        Play.stepFor(a, 100) { listOf(food(0, true), food(3, false)) }
        assertTrue(Play.sounds().wasResourcePlayed(R.raw.grab))
        Play.sounds().clearPlayed()
        Play.stepFor(a, 300) { listOf(food(0, true), food(3, true)) }
        assertFalse(Play.sounds().wasResourcePlayed(R.raw.grab))
    }

    @Test
    fun grabReturnsAPictureHomeOnlyAfterItsHandIsLostFor3Seconds() {
        val a = Play.launch()
        Play.card(a, 3)
        val v = a.game!!
        assertTrue(Play.grabs(a, Play.grabPic(v, 0)))
        Play.stepFor(a, 1500) { emptyList() }
        Play.sounds().clearPlayed()
        Play.hold(a, Play.grabPic(v, 2), true, 400)
        assertFalse(Play.sounds().wasResourcePlayed(R.raw.grab))   // the fist is back, still holding picture 0
        Play.stepFor(a, 3200) { emptyList() }
        assertTrue(Play.grabs(a, Play.grabPic(v, 0)))    // picture 0 went home and is free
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
