// Stand-in for the camera (CameraX): the one back camera that ProcessCameraProvider binds.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo info = new CameraInfo();
    private final CameraControl control = new CameraControl(info);

    public CameraInfo getCameraInfo() { return info; }
    public CameraControl getCameraControl() { return control; }
}
