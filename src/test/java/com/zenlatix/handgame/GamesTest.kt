package com.zenlatix.handgame

import android.os.SystemClock
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import kotlin.math.min

/** Each game played through the app, from its home card to its end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class GamesTest {
    private fun vibration(a: MainActivity) = shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds

    @Test
    fun bubblesPinchPopsForTenAndThreeEscapedBubblesEndTheRound() {
        val a = Play.launch()
        Play.card(a, 1)
        val v = a.game as GameView
        val y = v.height * 0.85f
        val end = SystemClock.uptimeMillis() + 40_000
        // Sweep the aim along a row, pinching at each stop, until a rising bubble pops.
        while (v.score == 0 && SystemClock.uptimeMillis() < end) for (x in 120..960 step 120) {
            Play.stepFor(a, 160) { listOf(Play.handAt(v, x.toFloat(), y)) }
            Play.step(a, Play.handAt(v, x.toFloat(), y, pinch = 0.03f))
            if (v.score > 0) break
        }
        assertTrue("score ${v.score}", v.score == 10 || v.score == 50)   // 50 for a gold bubble
        assertTrue(v.fps > 0)
        ShadowVibrator.reset()
        while (vibration(a) != 40L && v.mode == 1) Play.run(v, 32)
        assertEquals(2, Play.field(v, "lives"))
        assertEquals(1, v.mode)
        Play.untilOver(a, 40_000)
        assertEquals(0, Play.field(v, "lives"))
        assertEquals(2, v.mode)
    }

    @Test
    fun sliceSweepThroughFruitScoresAndThroughABombCostsALife() {
        val a = Play.launch()
        Play.card(a, 2)
        val v = a.game as SliceGameView
        val h = v.height.toFloat()
        var fruit = false; var bomb = false
        val end = SystemClock.uptimeMillis() + 180_000
        while (!(fruit && bomb) && SystemClock.uptimeMillis() < end) {
            if (v.mode == 2) { Play.overButton(v, again = true); continue }
            val items = (Play.field(v, "items") as List<*>).filterNotNull()
            val target = items.filter { (Play.field(it, "y") as Float) in 0.1f * h..0.45f * h }.maxByOrNull { Play.field(it, "y") as Float }
            if (target == null) { Play.step(a); continue }
            val kind = Play.field(target, "kind") as Int
            val x0 = Play.field(target, "x") as Float - 240f
            val hy = min(Play.field(target, "y") as Float + 300f, 0.8f * h)
            // The hand waits still beside the target's path, then sweeps across as it falls by.
            while (v.mode == 1 && target in (Play.field(v, "items") as List<*>) && (Play.field(target, "y") as Float) < hy - 100f) Play.step(a, Play.handAt(v, x0, hy))
            val before = (Play.field(v, "items") as List<*>).toList()
            val score = v.score; val lives = Play.field(v, "lives") as Int
            for (k in 1..9) Play.step(a, Play.handAt(v, x0 + min(k, 6) * 80f, hy))
            val onlyTarget = before - (Play.field(v, "items") as List<*>).toSet() == listOf(target)
            val scored = v.score - score; val lost = lives - Play.field(v, "lives") as Int
            Play.stepFor(a, 400) { emptyList() }
            if (!onlyTarget) continue
            if (kind == 4) {
                assertEquals(1, lost); assertEquals(0, scored); bomb = true
            } else {
                assertEquals(0, lost); assertTrue(scored > 0 && scored % 10 == 0); fruit = true
            }
        }
        assertTrue(fruit && bomb)
    }

    @Test
    fun grabPlacesMatchingPicturesAndSendsAWrongOneHome() {
        val a = Play.launch()
        Play.card(a, 3)
        val v = a.game as GrabPuzzleView
        assertTrue(Play.grabs(a, Play.grabPic(v, 1)))
        Play.hold(a, Play.grabSlot(v, 2), true, 900)
        Play.hold(a, Play.grabSlot(v, 2), false, 400)
        assertTrue(Play.sounds().wasResourcePlayed(R.raw.boing))
        assertEquals(0, v.score)
        for (i in 0 until 5) {
            assertTrue(Play.grabs(a, Play.grabPic(v, i)))   // picture 1 is back home
            Play.hold(a, Play.grabSlot(v, i), true, 900)
            assertEquals(20 * (i + 1), v.score)
        }
        assertEquals(2, v.mode)
    }

    @Test
    fun mealStacksTheTicketsNextIngredientAndSendsAWrongOneHome() {
        val a = Play.launch()
        Play.card(a, 4)
        val v = a.game as MealGameView
        val plate = floatArrayOf(v.width / 2f, v.height * 0.55f)
        fun serve(i: Int) {
            Play.hold(a, Play.mealFood(v, i), false, 300)
            Play.hold(a, Play.mealFood(v, i), true, 100)
            Play.hold(a, plate, true, 900)
            Play.hold(a, plate, false, 200)
        }
        Play.sounds().clearPlayed()
        serve(2)   // the first ticket is bun, patty, top bun
        assertTrue(Play.sounds().wasResourcePlayed(R.raw.boing))
        assertEquals(0, v.score)
        serve(0); assertEquals(15, v.score)
        serve(1); assertEquals(30, v.score)
        serve(5); assertEquals(30 + 15 + 30, v.score)
        // The next ticket starts with every ingredient back at its place on the tray.
        (Play.field(v, "foods") as List<*>).forEachIndexed { i, f ->
            assertEquals(Play.mealFood(v, i).toList(), listOf(Play.field(f!!, "x"), Play.field(f, "y")))
        }
        serve(0); Play.hold(a, plate, false, 300)   // the open hand lingers over the plate
        assertEquals(75 + 15, v.score)
        assertEquals(1, Play.field(v, "step"))
    }

    @Test
    fun smashIceBreaksOnTouchPotteryOnlyUnderAFastHandAndANewWaveFollows() {
        val a = Play.launch()
        Play.card(a, 5)
        val v = a.game as SmashGameView
        val w = v.width.toFloat(); val h = v.height.toFloat()
        val r = min(w / 15f, h / 9f)
        val rows = floatArrayOf(h * 0.40f - 0.9f * r, h * 0.64f - 0.9f * r)
        // Walks the hand from one point to another, px pixels a frame, stopping once done holds.
        fun walk(x0: Float, y0: Float, x1: Float, y1: Float, px: Float, done: () -> Boolean) {
            val n = (kotlin.math.hypot(x1 - x0, y1 - y0) / px).toInt().coerceAtLeast(1)
            for (k in 0..n) {
                if (done()) return
                Play.step(a, Play.handAt(v, x0 + (x1 - x0) * k / n, y0 + (y1 - y0) * k / n))
            }
        }
        Play.stepFor(a, 300) { listOf(Play.handAt(v, 0.05f * w, rows[0])) }
        Play.sounds().clearPlayed()
        // Slowly (about 250 px/s) along both shelves: each ice breaks for 8, pottery wobbles.
        val allIce = { v.score >= 32 }   // four ice clear the wave
        walk(0.05f * w, rows[0], 0.95f * w, rows[0], 8f, allIce)
        walk(0.95f * w, rows[0], 0.95f * w, rows[1], 8f, allIce)
        walk(0.95f * w, rows[1], 0.05f * w, rows[1], 8f, allIce)
        val ice = v.score / 8
        assertEquals(8 * ice, v.score)
        assertEquals(ice < 4, Play.sounds().wasResourcePlayed(R.raw.boing))
        // Fast (about 1900 px/s) along both shelves: the pottery breaks for 10 each. The walk
        // stops when the wave is cleared, before the next one comes.
        val all = 8 * ice + 10 * (4 - ice)
        val cleared = { v.score >= all }
        walk(0.05f * w, rows[1], 0.95f * w, rows[1], 60f, cleared)
        walk(0.95f * w, rows[1], 0.95f * w, rows[0], 8f, cleared)
        walk(0.95f * w, rows[0], 0.05f * w, rows[0], 60f, cleared)
        assertEquals(all, v.score)
        // The cleared wave brings three new pieces.
        Play.stepFor(a, 700) { listOf(Play.handAt(v, 0.05f * w, rows[0])) }
        walk(0.05f * w, rows[0], 0.95f * w, rows[0], 60f) { false }
        assertTrue(v.score > all)
    }

    @Test
    fun jumpRopeScoresAJumpAtTheBeatAndThreeMissedBeatsEndTheRound() {
        val a = Play.launch()
        Play.card(a, 6)
        val v = a.game as JumpRopeView
        repeat(24) { Play.poseStep(a, Play.body()) }
        assertEquals(1, v.mode)   // calibrating: 25 pose frames
        Play.poseStep(a, Play.body())
        assertEquals(2, v.mode)
        // In the air through the first beat, then standing still.
        val end = SystemClock.uptimeMillis() + 1300
        while (SystemClock.uptimeMillis() < end) Play.poseStep(a, Play.body(hipY = 0.55f))
        assertEquals(5, v.score)
        while (Play.field(v, "hearts") == 3 && v.mode == 2) Play.poseStep(a, Play.body())
        assertEquals(2, v.mode)
        while (v.mode == 2) Play.poseStep(a, Play.body())
        assertEquals(3, v.mode)
        assertEquals(0, Play.field(v, "hearts"))
        assertEquals(5, v.score)
    }
}
