// Stand-in for the camera (CameraX): the device has a flash unit and reports its zoom as LiveData.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f));

    public LiveData<ZoomState> getZoomState() { return zoom; }
    public boolean hasFlashUnit() { return true; }
}
