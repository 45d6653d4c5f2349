// Stand-in for the camera (CameraX): accepts torch, zoom and focus requests; keeps the zoom
// and the last focus.
package androidx.camera.core;

public final class CameraControl {
    private final CameraInfo info;
    public FocusMeteringAction focus;

    CameraControl(CameraInfo info) { this.info = info; }

    public void enableTorch(boolean on) {}

    public void setZoomRatio(float ratio) {
        ZoomState state = info.zoom.getValue();
        info.zoom.setValue(new ZoomState(Math.max(state.getMinZoomRatio(),
                Math.min(state.getMaxZoomRatio(), ratio))));
    }

    public void startFocusAndMetering(FocusMeteringAction action) { focus = action; }
}
