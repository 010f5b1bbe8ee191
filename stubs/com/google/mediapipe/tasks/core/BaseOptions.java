/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    public final String modelAssetPath;

    private BaseOptions(String modelAssetPath) { this.modelAssetPath = modelAssetPath; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }

        /** Taken and unused: with no model to run, CPU and GPU are the same. */
        public Builder setDelegate(Delegate d) { return this; }

        public BaseOptions build() { return new BaseOptions(modelAssetPath); }
    }
}
