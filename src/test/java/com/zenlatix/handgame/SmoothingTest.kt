/*
 * Checks that the Grab puzzle smooths a still but jittery hand. The raw palm alternates 12 px
 * between frames. Once 20 frames have settled, the first hand slot's x, read by reflection, must
 * move less than 6 px over the next 20.
 */
package com.zenlatix.handgame

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class SmoothingTest {
    @Test
    fun aStillHandsJitterIsSmoothedOutOfTheGrabGlove() {
        val a = Play.launch()
        Play.card(a, 3)
        val grab = a.game as GrabPuzzleView
        val slot = (Play.field(grab, "hands") as Array<*>)[0]!!
        val xs = ArrayList<Float>()
        for (i in 0 until 40) {
            // The raw palm jumps 12 px back and forth every frame.
            Play.step(a, Play.handAt(grab, if (i % 2 == 0) 534f else 546f, 1500f))
            if (i >= 20) xs.add(Play.field(slot, "x") as Float)
        }
        assertTrue("glove moved ${xs.max() - xs.min()} px", xs.max() - xs.min() < 6f)
    }
}
