/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    public final String modelAssetPath;
    public final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }

        public Builder setDelegate(Delegate d) { delegate = d; return this; }

        public BaseOptions build() { return new BaseOptions(modelAssetPath, delegate); }
    }
}
