/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.vision.core;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler.ResultListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** What the hand and pose stand-ins share: the model check, live-stream detection and close. */
public abstract class StandInLandmarker<R> {
    private final ResultListener<R, MPImage> results;
    private final ErrorListener errors;
    private final int max;
    private long lastTs = Long.MIN_VALUE;
    private boolean closed;

    protected StandInLandmarker(Context context, BaseOptions base, int max,
                                ResultListener<R, MPImage> results, ErrorListener errors) {
        // Like the real task, creation fails when the model is not among the app's assets.
        try (InputStream in = context.getAssets().open(base.modelAssetPath)) {
            in.read();
        } catch (IOException e) {
            throw new IllegalStateException("model asset not found: " + base.modelAssetPath, e);
        }
        this.results = results;
        this.errors = errors;
        this.max = max;
    }

    /** What the scene holds now, for this kind of landmarker. */
    protected abstract List<List<NormalizedLandmark>> seen();

    protected abstract R result(List<List<NormalizedLandmark>> found);

    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("landmarker is closed");
        if (timestampMs <= lastTs) {
            RuntimeException e = new IllegalArgumentException("timestamp " + timestampMs + " is not after " + lastTs);
            if (errors != null) errors.onError(e); else throw e;
            return;
        }
        lastTs = timestampMs;
        List<List<NormalizedLandmark>> found = seen();
        if (found.size() > max) found = found.subList(0, max);
        results.run(result(found), image);
    }

    public void close() { closed = true; }
}
