/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler.ResultListener;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.StandInLandmarker;
import com.google.mediapipe.tasks.vision.core.StandInScene;
import java.util.List;

/** Reports the hands that StandInScene holds, at most the number asked for. */
public final class HandLandmarker extends StandInLandmarker<HandLandmarkerResult> {
    private HandLandmarker(Context context, HandLandmarkerOptions o) {
        super(context, o.baseOptions, o.num, o.results, o.errors);
    }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker(context, options);
    }

    @Override protected List<List<NormalizedLandmark>> seen() { return StandInScene.hands; }

    /**
     * The result carries only landmarks, unlike MediaPipe's, which also gives handedness, world
     * landmarks and a timestamp.
     */
    @Override protected HandLandmarkerResult result(List<List<NormalizedLandmark>> found) {
        return new HandLandmarkerResult(found);
    }

    public static final class HandLandmarkerOptions {
        final BaseOptions baseOptions;
        final int num;
        final ResultListener<HandLandmarkerResult, MPImage> results;
        final ErrorListener errors;

        private HandLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions; num = b.num; results = b.results; errors = b.errors;
        }

        public static Builder builder() { return new Builder(); }

        /** The confidence thresholds and the running mode are taken; no model uses them. */
        public static final class Builder {
            private BaseOptions baseOptions;
            private int num = 1;
            private ResultListener<HandLandmarkerResult, MPImage> results;
            private ErrorListener errors;

            public Builder setBaseOptions(BaseOptions o) { baseOptions = o; return this; }
            /**
             * The mode is dropped here. In MediaPipe, live-stream mode makes build require a
             * result listener, which this builder does not check.
             */
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumHands(int n) { num = n; return this; }
            public Builder setMinHandDetectionConfidence(float c) { return this; }
            public Builder setMinHandPresenceConfidence(float c) { return this; }
            public Builder setMinTrackingConfidence(float c) { return this; }
            public Builder setResultListener(ResultListener<HandLandmarkerResult, MPImage> l) { results = l; return this; }
            public Builder setErrorListener(ErrorListener l) { errors = l; return this; }
            public HandLandmarkerOptions build() { return new HandLandmarkerOptions(this); }
        }
    }
}
