package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's InputImage (see README, stubs/): a bitmap to be read. */
public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Only upright images are read, as the app's captures are. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // ML Kit also accepts 90, 180 and 270 degrees; this stub throws for any rotation but 0.
        if (rotationDegrees != 0) throw new IllegalArgumentException("Rotação não suportada");
        return new InputImage(bitmap);
    }

    public Bitmap bitmap() {
        return bitmap;
    }
}
