// Stand-in for the camera (CameraX): binds the one back camera's preview and capture.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... cases) {
        // The owner and selector are ignored, so unlike CameraX the use cases never follow the
        // lifecycle and stay bound until unbind is called.
        for (UseCase use : cases) if (use instanceof Preview) ((Preview) use).bound(true);
        return new Camera();
    }

    public void unbind(UseCase... cases) {
        for (UseCase use : cases) if (use instanceof Preview) ((Preview) use).bound(false);
    }
}
