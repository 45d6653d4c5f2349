// Stand-in for the camera (CameraX): the preview's view; it reports STREAMING while a bound
// preview draws into it.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }
    public enum ScaleType { FILL_CENTER, FIT_CENTER }
    public enum StreamState { IDLE, STREAMING }

    private final MutableLiveData<StreamState> state = new MutableLiveData<>(StreamState.IDLE);
    private final Preview.SurfaceProvider provider = streaming ->
            state.setValue(streaming ? StreamState.STREAMING : StreamState.IDLE);

    public PreviewView(Context context) {
        super(context);
    }

    /**
     * Implementation mode and scale type are ignored, and this view draws nothing, while CameraX
     * renders preview frames into it.
     */
    public void setImplementationMode(ImplementationMode mode) {}
    public void setScaleType(ScaleType type) {}

    public LiveData<StreamState> getPreviewStreamState() { return state; }
    public Preview.SurfaceProvider getSurfaceProvider() { return provider; }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }
}
