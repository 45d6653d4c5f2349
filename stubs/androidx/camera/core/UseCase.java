// Stand-in for the camera (CameraX): the base of the use cases that ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
