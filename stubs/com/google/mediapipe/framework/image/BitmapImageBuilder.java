/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() { return new MPImage(bitmap); }
}
