/*
 * Wraps the legacy android.hardware.Camera for the back camera. start opens it through
 * createCamera, then begins the preview; createCamera picks the preview size closest to 1280x720,
 * sets NV21 and a focus mode, rotates the display and queues four callback buffers. stop undoes
 * all of this. Every access to the camera field is under cameraLock, and the open camera is also
 * published in CameraManager.camera. Frames reach onFrame, which subclasses override and which
 * must return each buffer.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.pelsavio.qrscan.vision.camera.GraphicOverlay;

import java.io.IOException;
import java.util.List;

/**
 * The device camera (android.hardware.Camera): opens it, shows its preview on a surface and hands
 * every preview frame (NV21) to onFrame. Flash, zoom, facing and preview size go through here.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";

    // The preview size asked for; the closest size the camera offers is used.
    private static final int REQUESTED_PREVIEW_WIDTH = 1280;
    private static final int REQUESTED_PREVIEW_HEIGHT = 720;

    // Buffers circulating between the camera and the app.
    private static final int PREVIEW_BUFFER_COUNT = 4;

    protected final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final Object cameraLock = new Object();
    private Camera camera;
    private final int facing = CAMERA_FACING_BACK;
    private Camera.Size previewSize;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /**
     * Opens the camera and starts its preview on the given surface, with autofocus on. Does
     * nothing if the camera is already open.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // The lock makes a concurrent start and stop see a consistent camera field.
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            // createCamera releases the camera itself if configuring fails, so nothing stays open
            // when it throws.
            Camera opened = createCamera();
            try {
                opened.setPreviewDisplay(surfaceHolder);
                opened.startPreview();
                // Continuous focus needs no call; plain auto focus is started once the preview runs.
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(opened.getParameters().getFocusMode())) {
                    opened.autoFocus(null);
                }
            } catch (IOException | RuntimeException e) {
                opened.release();
                throw e;
            }
            // Both fields are set only after the preview started, so a failed start leaves camera
            // null and start can be retried.
            camera = opened;
            CameraManager.camera = opened;
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // Preview and callback are stopped before release; the Camera object must not be used
            // after release.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to clear camera preview: " + e);
            }
            camera.release();
            // Cleared only if it still points at this source's camera, so a camera published later
            // by another source is not wiped.
            if (CameraManager.camera == camera) {
                CameraManager.camera = null;
            }
            camera = null;
        }
        // Reached only when a camera was open; the overlay is cleared outside cameraLock.
        if (graphicOverlay != null) {
            graphicOverlay.clearGraphics();
        }
    }

    /**
     * Same as stop; the object stays usable, and start opens the camera again.
     */
    public void release() {
        stop();
    }

    /**
     * The preview as it shows upright on a portrait screen: the camera's frame turned a quarter,
     * so width and height are swapped. Null before the camera first starts.
     */
    public Size getPreviewSize() {
        // A 1280x720 camera size comes back as 720 wide and 1280 high.
        Camera.Size size = previewSize;
        return size == null ? null : new Size(size.height, size.width);
    }

    /**
     * Always CAMERA_FACING_BACK, since facing is final.
     */
    public int getCameraFacing() {
        return facing;
    }

    /**
     * Torch keeps the light on continuously; nothing happens when the camera is closed or offers
     * no torch mode.
     */
    public void turnOnFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOffFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // A null list means the camera has no flash; an unsupported mode is ignored without
            // error.
            if (modes == null || !modes.contains(mode)) {
                return;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Zooms by a pinch's scale factor: above 1 zooms in by a tenth of the range per unit of scale,
     * below 1 zooms out in proportion, kept within what the camera supports.
     *
     * @return the zoom set, or 0 when the camera is closed or cannot zoom
     */
    public int zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                Log.w(TAG, "Zoom is not supported on this device");
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            // The zoom index is taken as 1-based here and turned back below. With maxZoom 30, zoom
            // 5 and scale 1.5: 6 + 1.5 * 3 = 10.5, which rounds to 11, minus 1 sets 10. With scale
            // 0.5: 6 * 0.5 = 3, which sets 2.
            int currentZoom = parameters.getZoom() + 1;
            float newZoom;
            if (scale > 1) {
                newZoom = currentZoom + scale * (maxZoom / 10f);
            } else {
                newZoom = currentZoom * scale;
            }
            currentZoom = Math.round(newZoom) - 1;
            // Clamped so a large pinch never exceeds maxZoom or drops below 0.
            currentZoom = Math.max(0, Math.min(maxZoom, currentZoom));
            parameters.setZoom(currentZoom);
            camera.setParameters(parameters);
            return currentZoom;
        }
    }

    /**
     * Called with each preview frame of the given size. The buffer must go back to the camera
     * (addCallbackBuffer) once the frame is no longer needed.
     */
    protected void onFrame(byte[] data, Camera.Size size, Camera camera) {
        // The default just returns the buffer unused; an override that keeps data must add it back
        // later, or the camera runs out of buffers.
        camera.addCallbackBuffer(data);
    }

    private Camera createCamera() throws IOException {
        // -1 means the device has no back camera; the IOException then reaches start's caller.
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Offered 1920x1080 (diff 1000) and 1280x960 (diff 240), for example, it chooses
            // 1280x960.
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size == null) {
                throw new IOException("Could not find suitable preview size.");
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is preferred and auto focus is the fallback; if neither is
            // offered, the camera's default focus mode stays.
            if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(getDisplayAngle(cameraId));
            // Stored before callbacks start, so PreviewCallback always has the size of the frames
            // it delivers.
            previewSize = size;

            camera.setPreviewCallbackWithBuffer(new PreviewCallback());
            // The camera fills only buffers queued here or handed back; while onFrame holds all
            // four, frames are dropped until one returns.
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(createPreviewBuffer(size));
            }
        } catch (IOException | RuntimeException e) {
            // Releases on any failure after open, so the opened camera is not left unreleased when
            // createCamera throws.
            camera.release();
            throw e;
        }
        return camera;
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH)
                    + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
            // The strict comparison keeps the first of equally close sizes in the camera's list
            // order.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * The angle that shows the preview upright for the screen's current rotation.
     */
    private int getDisplayAngle(int cameraId) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Screen rotation in degrees; any other value, including ROTATION_0, counts as 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // A front camera mounted at 270 with rotation 0 gives (360 - 270) % 360 = 90.
        if (cameraInfo.facing == CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        // A back camera mounted at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private static byte[] createPreviewBuffer(Camera.Size size) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = (long) size.width * size.height * bitsPerPixel;
        // NV21 uses 12 bits per pixel, so 1280x720 needs 11059200 bits, or 1382400 bytes, and one
        // byte is added; the product is taken in long so it cannot overflow int.
        return new byte[(int) Math.ceil(sizeInBits / 8.0d) + 1];
    }

    private class PreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Hands every frame to onFrame with the size stored by createCamera; this call is not
            // made under cameraLock.
            onFrame(data, previewSize, camera);
        }
    }
}
