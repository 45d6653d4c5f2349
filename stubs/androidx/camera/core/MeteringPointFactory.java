// Stand-in for the camera (CameraX): turns a view position into a MeteringPoint.
package androidx.camera.core;

public final class MeteringPointFactory {
    private final float width, height;

    public MeteringPointFactory(float width, float height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }
}
