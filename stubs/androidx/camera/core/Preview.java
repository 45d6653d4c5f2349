// Stand-in for the camera (CameraX): the preview use case; bound, it tells its surface provider
// that frames stream, and unbound that they stopped.
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider provider;
    private boolean bound;

    public interface SurfaceProvider {
        void onStreaming(boolean streaming);
    }

    public void setSurfaceProvider(SurfaceProvider next) {
        if (provider != null && bound) provider.onStreaming(false);
        provider = next;
        if (provider != null && bound) provider.onStreaming(true);
    }

    /** Called by ProcessCameraProvider on bind and unbind. */
    public void bound(boolean on) {
        bound = on;
        if (provider != null) provider.onStreaming(on);
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
