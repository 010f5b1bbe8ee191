/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/** A landmark in image coordinates normalised to 0..1. */
public final class NormalizedLandmark {
    private final float x, y;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, Optional<Float> visibility) {
        this.x = x; this.y = y; this.visibility = visibility;
    }

    /** A landmark with no visibility score, as hand landmarks have. */
    public static NormalizedLandmark create(float x, float y) { return new NormalizedLandmark(x, y, Optional.empty()); }

    public static NormalizedLandmark create(float x, float y, float visibility) {
        return new NormalizedLandmark(x, y, Optional.of(visibility));
    }

    public float x() { return x; }

    public float y() { return y; }

    public Optional<Float> visibility() { return visibility; }
}
