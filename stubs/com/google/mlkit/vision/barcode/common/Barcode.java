// Stand-in for ML Kit: one barcode found in an image, with its raw value and box.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public final class Barcode {
    private final String value;
    private final Rect box;

    public Barcode(String value, Rect box) {
        this.value = value;
        this.box = box;
    }

    public String getRawValue() { return value; }
    public Rect getBoundingBox() { return box; }
}
