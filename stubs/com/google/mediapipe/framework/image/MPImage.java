/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves: only the members that the
 * app calls, written from its callers. It runs no model (see StandInScene).
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a landmarker: here, the frame's bitmap as the app built it. */
public final class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }
}
