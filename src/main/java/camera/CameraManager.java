/*
 * Static, never-instantiated holder shared across threads: CameraSource writes camera on start and
 * clears it on stop. Each field is volatile, so a write is seen by other threads at once.
 */
package camera;

import android.hardware.Camera;

/**
 * What the scan screen leaves for the result screen: the last preview frame handed to the
 * detector (NV21, a copy the camera no longer writes to) and its size, and the camera while it is
 * open. ResultPresenter crops the result picture from picData.
 */
public final class CameraManager {

    public static volatile byte[] picData;

    public static volatile Camera.Size previewSize;

    /**
     * The open camera, or null once it is stopped.
     */
    public static volatile Camera camera;

    private CameraManager() {
    }
}
