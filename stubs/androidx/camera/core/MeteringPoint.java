// Stand-in for the camera (CameraX): a point of the preview as fractions of its size.
package androidx.camera.core;

public final class MeteringPoint {
    public final float x, y;

    MeteringPoint(float x, float y) { this.x = x; this.y = y; }
}
