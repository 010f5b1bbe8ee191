/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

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

/** Reports the poses that StandInScene holds, at most the number asked for. */
public final class PoseLandmarker extends StandInLandmarker<PoseLandmarkerResult> {
    private PoseLandmarker(Context context, PoseLandmarkerOptions o) {
        super(context, o.baseOptions, o.num, o.results, o.errors);
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        return new PoseLandmarker(context, options);
    }

    @Override protected List<List<NormalizedLandmark>> seen() { return StandInScene.poses; }

    /**
     * The result carries only landmarks, unlike MediaPipe's, which also gives world landmarks and
     * optional segmentation masks.
     */
    @Override protected PoseLandmarkerResult result(List<List<NormalizedLandmark>> found) {
        return new PoseLandmarkerResult(found);
    }

    public static final class PoseLandmarkerOptions {
        final BaseOptions baseOptions;
        final int num;
        final ResultListener<PoseLandmarkerResult, MPImage> results;
        final ErrorListener errors;

        private PoseLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions; num = b.num; results = b.results; errors = b.errors;
        }

        public static Builder builder() { return new Builder(); }

        /** The confidence thresholds and the running mode are taken; no model uses them. */
        public static final class Builder {
            private BaseOptions baseOptions;
            private int num = 1;
            private ResultListener<PoseLandmarkerResult, MPImage> results;
            private ErrorListener errors;

            public Builder setBaseOptions(BaseOptions o) { baseOptions = o; return this; }
            /**
             * The mode is dropped here. In MediaPipe, live-stream mode makes build require a
             * result listener, which this builder does not check.
             */
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumPoses(int n) { num = n; return this; }
            public Builder setMinPoseDetectionConfidence(float c) { return this; }
            public Builder setMinPosePresenceConfidence(float c) { return this; }
            public Builder setMinTrackingConfidence(float c) { return this; }
            public Builder setResultListener(ResultListener<PoseLandmarkerResult, MPImage> l) { results = l; return this; }
            public Builder setErrorListener(ErrorListener l) { errors = l; return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
