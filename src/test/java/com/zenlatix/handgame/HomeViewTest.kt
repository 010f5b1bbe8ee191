package com.zenlatix.handgame

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import android.view.View

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class HomeViewTest {
    @Test
    fun cardAndGearTapsReportTheirTargets() {
        val home = HomeView(RuntimeEnvironment.getApplication())
        home.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        home.layout(0, 0, 1080, 2200)
        var started = 0; var settings = 0
        home.onStartGame = { started = it }
        home.onSettings = { settings++ }
        Play.draw(home)
        // The second card starts at 19.5% + 9.4% of the height plus a 9 dp gap.
        Play.tap(home, 540f, 2200 * 0.289f + 27f + 100f)
        assertEquals(2, started)
        Play.tap(home, 1080 - 14f * 3 - 22f * 3, 14f * 3 + 22f * 3)
        assertEquals(1, settings)
    }
}
