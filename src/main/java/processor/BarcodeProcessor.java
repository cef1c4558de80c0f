/*
 * Feeds camera preview frames to a BarcodeDetector with at most one frame in flight. onFrame
 * claims the busy flag with a compare-and-set and copies the frame. It returns the camera's buffer
 * at once, publishes the copy and size through CameraManager's static fields, and passes the copy
 * to the detector. The detector's completion callback clears the flag so the next frame can be
 * taken.
 */
package processor;

import android.app.Activity;
import android.hardware.Camera;

import com.pelsavio.qrscan.vision.camera.GraphicOverlay;

import java.util.concurrent.atomic.AtomicBoolean;

import camera.CameraManager;
import camera.CameraSource;
import detector.BarcodeDetector;

/**
 * The scan screen's camera source: hands its preview frames, one at a time, to the barcode
 * detector. Frames that arrive while the detector is still busy are dropped.
 */
public class BarcodeProcessor extends CameraSource {

    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * The field is volatile so that a detector set from another thread is seen by the camera
     * callback. It is read once per frame into a local.
     */
    private volatile BarcodeDetector detector;

    public BarcodeProcessor(Activity activity, GraphicOverlay graphicOverlay) {
        super(activity, graphicOverlay);
    }

    public void setDetector(BarcodeDetector detector) {
        this.detector = detector;
    }

    @Override
    protected void onFrame(byte[] data, Camera.Size size, Camera camera) {
        BarcodeDetector current = detector;
        if (current == null || !busy.compareAndSet(false, true)) {
            // A skipped frame still gives its buffer back, because the camera discards frames once
            // it has no callback buffers left.
            camera.addCallbackBuffer(data);
            return;
        }
        // The detector gets its own copy, so the camera can fill this buffer again at once.
        byte[] frame = data.clone();
        camera.addCallbackBuffer(data);
        CameraManager.picData = frame;
        CameraManager.previewSize = size;
        current.process(frame, size.width, size.height, () -> busy.set(false));
    }
}
