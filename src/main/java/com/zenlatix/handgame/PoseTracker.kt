/*
 * Tracks one body pose per frame with MediaPipe PoseLandmarker from the bundled
 * pose_landmarker_lite.task model, with confidence thresholds of 0.5. setup tries the GPU delegate
 * and then the CPU; detect sends frames asynchronously, and results return through onResult. A
 * volatile busy flag drops frames while one is in flight.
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
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/**
 * Full-body pose tracking (MediaPipe PoseLandmarker). Same pattern as HandTracker:
 * LIVE_STREAM, busy-flag frame dropping, and it can never be assumed ready —
 * if the model can't be loaded, the landmarker stays null instead of crashing.
 */
class PoseTracker(private val context: Context,
                  private val onResult: (PoseLandmarkerResult) -> Unit) {

    /**
     * Null until setup succeeds and again after close, so detect does nothing then.
     */
    private var landmarker: PoseLandmarker? = null
    /**
     * Cleared from the result and error listeners, which is why it is volatile.
     */
    @Volatile private var busy = false
    private var lastTs = 0L

    fun isReady(): Boolean = landmarker != null

    fun setup(): Boolean {
        // Returns true as soon as one delegate builds, and false after both fail.
        for (delegate in listOf(Delegate.GPU, Delegate.CPU)) {
            try {
                val base = BaseOptions.builder()
                    .setModelAssetPath("pose_landmarker_lite.task")
                    .setDelegate(delegate)
                    .build()
                val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                    .setBaseOptions(base)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumPoses(1)
                    .setMinPoseDetectionConfidence(0.5f)
                    .setMinPosePresenceConfidence(0.5f)
                    .setMinTrackingConfidence(0.5f)
                    .setResultListener { result, _ ->
                        busy = false
                        // busy is cleared before the callback, so the callback can submit the next
                        // frame.
                        onResult(result)
                    }
                    .setErrorListener { e ->
                        busy = false
                        Log.e("PoseTracker", "landmarker error", e)
                    }
                    .build()
                landmarker = PoseLandmarker.createFromOptions(context, options)
                Log.i("PoseTracker", "PoseLandmarker ready with $delegate")
                return true
            } catch (e: Throwable) {
                Log.e("PoseTracker", "failed with $delegate", e)
            }
        }
        return false
    }

    fun detect(bitmap: Bitmap, timestampMs: Long) {
        val lm = landmarker ?: return
        if (busy) return
        // Timestamps must strictly increase for LIVE_STREAM; a repeated or older value is sent as
        // lastTs + 1.
        lastTs = if (timestampMs <= lastTs) lastTs + 1 else timestampMs
        busy = true
        try {
            val mpImage: MPImage = BitmapImageBuilder(bitmap).build()
            lm.detectAsync(mpImage, lastTs)
        } catch (e: Throwable) {
            // Clears busy when a submit throws, so later frames are not blocked.
            busy = false
            Log.e("PoseTracker", "detect failed", e)
        }
    }

    /**
     * Errors from close are swallowed; nulling the field makes isReady false.
     */
    fun close() { try { landmarker?.close() } catch (_: Throwable) {} ; landmarker = null }
}
