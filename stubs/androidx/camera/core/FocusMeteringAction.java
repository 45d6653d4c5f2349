// Stand-in for the camera (CameraX): a focus and metering request at one point.
package androidx.camera.core;

public final class FocusMeteringAction {
    public final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) { this.point = point; }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) { this.point = point; }

        public FocusMeteringAction build() { return new FocusMeteringAction(point); }
    }
}
