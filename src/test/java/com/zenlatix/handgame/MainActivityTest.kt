package com.zenlatix.handgame

import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class MainActivityTest {
    @Test
    fun eachCardOpensItsGameInPlayAndBackReturnsHome() {
        val a = Play.launch()
        val games = listOf(GameView::class.java, SliceGameView::class.java, GrabPuzzleView::class.java,
            MealGameView::class.java, SmashGameView::class.java, JumpRopeView::class.java)
        for ((i, type) in games.withIndex()) {
            Play.card(a, i + 1)
            assertEquals(type, a.game!!.javaClass)
            assertEquals(1, Play.mode(a.game!!))
            a.onBackPressed()
            assertNull(a.game)
            assertTrue(a.home.isAttachedToWindow)
        }
    }

    @Test
    fun hapticVibratesForTheAskedTime() {
        val a = Play.launch()
        Play.card(a, 2)
        (a.game as SliceGameView).onHaptic!!(40)
        assertEquals(40L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun bestScoreReachesItsCardSurvivesRelaunchAndIsNotLowered() {
        val a = Play.launch()
        Play.card(a, 5)
        (a.game as SmashGameView).onGameOver!!(120)
        assertEquals(120, a.home.bestSmash)
        val b = Play.launch()
        assertEquals(120, b.home.bestSmash)
        Play.card(b, 5)
        (b.game as SmashGameView).onGameOver!!(50)
        assertEquals(120, b.home.bestSmash)
        assertEquals(0, b.home.bestSlice)
    }

    @Test
    fun homeOnTheGameOverCardReturnsHome() {
        val a = Play.launch()
        Play.card(a, 2)
        val slice = a.game!!
        Play.untilOver(a, 20_000)   // no hands: three fruits fall through
        assertEquals(2, Play.mode(slice))
        Play.overButton(slice, again = false)
        assertNull(a.game)
    }

    @Test
    fun bubblesPauseWhenTheAppGoesToTheBackgroundAndATapResumes() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        Play.card(a, 1)
        val bubbles = a.game as GameView
        val paused = GameView::class.java.getDeclaredField("paused").apply { isAccessible = true }
        c.pause()
        assertTrue(paused.getBoolean(bubbles))
        Play.idle(60_000)
        c.resume()
        Play.tap(bubbles, 500f, 500f)
        assertEquals(false, paused.getBoolean(bubbles))
        Play.run(bubbles, 32)
        assertEquals(1, Play.field(bubbles, "level"))   // the minute paused does not count
    }
}
