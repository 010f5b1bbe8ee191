/*
 * Wraps the MediaPipe HandLandmarker in LIVE_STREAM mode for up to two hands. setup must succeed
 * before detect does anything. detect hands one bitmap at a time to detectAsync, and results come
 * back through the onResult callback given to the constructor. The busy flag, set in detect and
 * cleared by the result or error listener, keeps at most one frame in flight and drops the others.
 */
package com.zenlatix.handgame

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult

/**
 * Wrapper around MediaPipe HandLandmarker (LIVE_STREAM mode).
 *
 * Setup is wrapped in try/catch: if the model can't be loaded, the
 * landmarker stays null instead of crashing.
 */
class HandTracker(private val context: Context,
                  private val onResult: (HandLandmarkerResult) -> Unit) {

    /**
     * Stays null until setup succeeds and again after close; detect does nothing while it is null.
     */
    private var landmarker: HandLandmarker? = null
    /**
     * Volatile because it is cleared from the landmarker's listeners rather than the caller's
     * thread.
     */
    @Volatile private var busy = false
    /**
     * Last timestamp sent, used to keep timestamps strictly increasing.
     */
    private var lastTs = 0L

    fun isReady(): Boolean = landmarker != null

    /** Returns true if the model loaded. Tries GPU first, falls back to CPU. */
    fun setup(): Boolean {
        // The first delegate that builds wins and returns true; if both GPU and CPU fail, setup
        // returns false.
        for (delegate in listOf(Delegate.GPU, Delegate.CPU)) {
            try {
                val base = BaseOptions.builder()
                    .setModelAssetPath("hand_landmarker.task")
                    .setDelegate(delegate)
                    .build()
                val options = HandLandmarker.HandLandmarkerOptions.builder()
                    .setBaseOptions(base)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumHands(2)
                    .setMinHandDetectionConfidence(0.55f)
                    .setMinHandPresenceConfidence(0.55f)
                    .setMinTrackingConfidence(0.55f)
                    .setResultListener { result, _ ->
                        busy = false
                        // busy is cleared before the callback runs, so a detect call made from
                        // inside onResult can submit the next frame.
                        onResult(result)
                    }
                    .setErrorListener { e ->
                        busy = false
                        Log.e("HandTracker", "landmarker error", e)
                    }
                    .build()
                landmarker = HandLandmarker.createFromOptions(context, options)
                Log.i("HandTracker", "HandLandmarker ready with $delegate")
                return true
            } catch (e: Throwable) {
                Log.e("HandTracker", "failed with $delegate", e)
            }
        }
        return false
    }

    fun detect(bitmap: Bitmap, timestampMs: Long) {
        val lm = landmarker ?: return
        if (busy) return                      // drop frames rather than queue
        // LIVE_STREAM needs strictly increasing timestamps, so an equal or older one is bumped
        // past the last: lastTs 1000 with an incoming 1000 sends 1001.
        lastTs = if (timestampMs <= lastTs) lastTs + 1 else timestampMs
        busy = true
        try {
            val mpImage: MPImage = BitmapImageBuilder(bitmap).build()
            lm.detectAsync(mpImage, lastTs)
        } catch (e: Throwable) {
            // A failed submit clears busy; otherwise no listener would ever clear it and all later
            // frames would be dropped.
            busy = false
            Log.e("HandTracker", "detect failed", e)
        }
    }

    /**
     * Close errors are swallowed, and the field is nulled so isReady reports false afterwards.
     */
    fun close() { try { landmarker?.close() } catch (_: Throwable) {} ; landmarker = null }
}
