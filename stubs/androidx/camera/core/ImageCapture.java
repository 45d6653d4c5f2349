// Stand-in for the camera (CameraX): a capture writes the next frame of the folder named by the
// system property camera.frames (JPEG files in name order, cycling) to the requested file.
package androidx.camera.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    private static int next;
    public void setTargetRotation(int rotation) {}

    /**
     * Unlike CameraX, which captures asynchronously, the frame is copied on the calling thread
     * before this returns, and only the callback goes through the executor.
     */
    public void takePicture(OutputFileOptions options, Executor executor,
                            OnImageSavedCallback callback) {
        try {
            Files.copy(frame().toPath(), options.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException error) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException("Capture failed: " + error.getMessage(), error)));
        }
    }

    private static synchronized File frame() throws IOException {
        String folder = System.getProperty("camera.frames");
        File[] frames = folder == null ? null : new File(folder).listFiles((dir, name) ->
                name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"));
        if (frames == null || frames.length == 0) throw new IOException("no camera frames");
        Arrays.sort(frames);
        return frames[next++ % frames.length];
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults output);
        void onError(ImageCaptureException error);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class Builder {
        /**
         * Capture mode and JPEG quality are ignored here, while CameraX applies them to captures.
         */
        public Builder setCaptureMode(int mode) { return this; }
        public Builder setJpegQuality(int quality) { return this; }
        public ImageCapture build() { return new ImageCapture(); }
    }
}
