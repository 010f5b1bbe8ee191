package com.zenlatix.handgame

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.core.StandInScene
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSoundPool
import java.time.Duration
import kotlin.math.min

/** Plays the app as a person would: launches it with a front camera, taps, shows hands, lets time run. */
object Play {
    fun launch(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        StandInScene.clear()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(0)
        return a
    }

    /** Taps home card n (1 to 6) after one draw, which lays the cards out. */
    fun card(a: MainActivity, n: Int) {
        val h = a.home
        draw(h)
        val cardH = h.height * 0.094f; val gap = 9f * h.resources.displayMetrics.density
        tap(h, h.width / 2f, h.height * 0.195f + (n - 1) * (cardH + gap) + cardH / 2)
        idle(0)   // lays the game out
    }

    /** Runs the open game until its round is over, at most ms. */
    fun untilOver(a: MainActivity, ms: Long) {
        val v = a.game!!
        var left = ms
        while (left > 0 && mode(v) != 2) { run(v, 160); left -= 160 }
    }

    fun mode(v: View) = v.javaClass.getMethod("getMode").invoke(v) as Int

    /** Taps "play again" (true) or "home" (false) on the game-over card. */
    fun overButton(v: View, again: Boolean) {
        val (b1, b2) = Ui.overButtons(v.width.toFloat(), v.height.toFloat(), v.resources.displayMetrics.density)
        val b = if (again) b1 else b2
        tap(v, b.centerX(), b.centerY())
    }

    fun tap(v: View, x: Float, y: Float) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Draws the view once (its clock runs in onDraw), as the screen would. */
    fun draw(v: View): Bitmap {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b
    }

    /** Advances the clock by ms, a frame at a time, drawing the view each frame. */
    fun run(v: View, ms: Long, each: () -> Unit = {}) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) { idle(16); each(); draw(v) }
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One frame: 16 ms pass, the open game draws, and the camera sends a frame in which the stand-in sees these hands. */
    fun step(a: MainActivity, vararg hs: List<NormalizedLandmark>) {
        idle(16); draw(a.game!!)
        StandInScene.hands = hs.toList()
        cameraFrame(a)
    }

    /** Frames for ms of the clock, the stand-in seeing the hands that [hs] gives each frame. */
    fun stepFor(a: MainActivity, ms: Long, hs: () -> List<List<NormalizedLandmark>>) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) step(a, *hs().toTypedArray())
    }

    /** The same with a body in front of the camera. */
    fun poseStep(a: MainActivity, p: List<NormalizedLandmark>) {
        idle(16); draw(a.game!!)
        StandInScene.poses = listOf(p)
        cameraFrame(a)
    }

    fun cameraFrame(a: MainActivity) {
        shadowOf(a.camera!!).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { 128.toByte() })
        idle(0)
    }

    /**
     * 21 hand landmarks with the palm centred at (cx, cy) in camera coordinates and a wrist-to-knuckle
     * length of s: open or closed into a fist; pinch puts the thumb tip that many hand lengths
     * beside the index tip.
     */
    fun hand(cx: Float, cy: Float, s: Float = 0.12f, fist: Boolean = false, pinch: Float? = null): List<NormalizedLandmark> {
        val p = Array(21) { floatArrayOf(cx, cy) }
        p[0] = floatArrayOf(cx, cy + 0.8f * s)
        val reach = if (fist) 0.25f * s else -1.2f * s
        for (f in 0 until 4) {
            val kx = cx + (-0.3f + 0.2f * f) * s; val ky = cy - 0.2f * s
            for (j in 0 until 4) p[5 + 4 * f + j] = floatArrayOf(kx, ky + reach * j / 3f)
        }
        val tip = if (pinch != null) floatArrayOf(p[8][0] + pinch * s, p[8][1]) else floatArrayOf(cx - 0.7f * s, cy + 0.1f * s)
        for (j in 1..4) p[j] = floatArrayOf(p[0][0] + (tip[0] - p[0][0]) * j / 4f, p[0][1] + (tip[1] - p[0][1]) * j / 4f)
        return p.map { NormalizedLandmark.create(it[0], it[1]) }
    }

    /** Holds one hand, open or a fist, over screen point p of the open game for ms. */
    fun hold(a: MainActivity, p: FloatArray, fist: Boolean, ms: Long) =
        stepFor(a, ms) { listOf(handAt(a.game!!, p[0], p[1], fist = fist)) }

    /** An open hand settles over p, then closes: tells whether that grabbed something (its sound played). */
    fun grabs(a: MainActivity, p: FloatArray): Boolean {
        hold(a, p, false, 300)
        sounds().clearPlayed()
        hold(a, p, true, 100)
        return sounds().wasResourcePlayed(R.raw.grab)
    }

    /** Where Grab lays out picture i and its matching slot i. */
    fun grabPic(v: View, i: Int) = floatArrayOf(v.width * (0.12f + i * 0.19f), v.height * (0.66f + (i % 2) * 0.13f))

    fun grabSlot(v: View, i: Int): FloatArray {
        val sr = min(v.width / 11f, v.height / 8f); val gap = (v.width - 10 * sr) / 6
        return floatArrayOf(gap + sr + i * (2 * sr + gap), v.height * 0.24f)
    }

    /** Where Meal lays out ingredient i. */
    fun mealFood(v: View, i: Int): FloatArray {
        val cell = min(v.width / 14f, v.height / 10f); val gap = (v.width - 12 * cell) / 7
        return floatArrayOf(gap + cell + i * (2 * cell + gap), v.height * (0.78f + (i % 2) * 0.1f))
    }

    /** The sounds Sfx has played, as Robolectric's SoundPool records them. */
    fun sounds(): ShadowSoundPool = shadowOf(Sfx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool)

    /** A private field of a game, for what the screen shows but a test cannot read otherwise. */
    fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!

    /** A hand whose palm the games' mirrored mapPoint puts at screen point (x, y) of view v. */
    fun handAt(v: View, x: Float, y: Float, fist: Boolean = false, pinch: Float? = null) =
        hand(1f - x / v.width, y / v.height, fist = fist, pinch = pinch)

    /** A person standing: 33 pose landmarks, shoulders at 0.35 and hips at hipY of the frame's height. */
    fun body(hipY: Float = 0.6f): List<NormalizedLandmark> = List(33) { i ->
        when (i) {
            11 -> NormalizedLandmark.create(0.4f, hipY - 0.25f, 0.9f)
            12 -> NormalizedLandmark.create(0.6f, hipY - 0.25f, 0.9f)
            23 -> NormalizedLandmark.create(0.45f, hipY, 0.9f)
            24 -> NormalizedLandmark.create(0.55f, hipY, 0.9f)
            else -> NormalizedLandmark.create(0.5f, hipY - 0.4f, 0.9f)
        }
    }
}
