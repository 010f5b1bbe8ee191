/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.vision.core;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.Collections;
import java.util.List;

/**
 * What the stand-in landmarkers see in every frame: the hands and the poses that a test or a run
 * puts here (each a list of landmarks). Empty by default, so nothing is detected.
 */
public final class StandInScene {
    public static volatile List<List<NormalizedLandmark>> hands = Collections.emptyList();
    public static volatile List<List<NormalizedLandmark>> poses = Collections.emptyList();

    private StandInScene() {}

    public static void clear() {
        hands = Collections.emptyList();
        poses = Collections.emptyList();
    }
}
