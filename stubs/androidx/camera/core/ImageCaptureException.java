// Stand-in for the camera (CameraX): a capture that wrote no photo.
package androidx.camera.core;

public final class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) { super(message, cause); }
}
