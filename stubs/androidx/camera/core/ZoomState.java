// Stand-in for the camera (CameraX): a zoom ratio between 1 and 8.
package androidx.camera.core;

public final class ZoomState {
    private final float ratio;

    ZoomState(float ratio) { this.ratio = ratio; }

    public float getZoomRatio() { return ratio; }
    public float getMinZoomRatio() { return 1f; }
    public float getMaxZoomRatio() { return 8f; }
}
