/*
 * Hosts a SurfaceView that shows a camera preview, and starts the camera only once a start has
 * been requested and the surface exists, whichever happens second. start records the overlay and
 * camera source, and the surface callback sets or clears surfaceReady. Both paths lead into
 * startIfReady, which starts the camera, passes the preview size and lens facing to the
 * GraphicOverlay, and clears the request. onLayout sizes the SurfaceView so the preview fills the
 * view with its aspect ratio kept, cropping the overflow evenly on both sides. pause stops the
 * camera, release frees it and the surface, and resume and stop only switch the flash.
 */
package com.pelsavio.qrscan.vision.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelsavio.qrscan.utils.CommonUtils;

import java.io.IOException;

import camera.CameraSource;
import com.google.android.gms.common.images.Size;

public class CameraSourcePreview extends ViewGroup {

    private final Context context;
    private final SurfaceView surfaceView;
    /**
     * Set by setCameraSource for a non-null source and cleared after a start, so a later
     * re-creation of the surface does not restart the camera unless start is called again.
     */
    private boolean startRequested;
    /**
     * True between surfaceCreated and surfaceDestroyed; startIfReady will not start the camera
     * without it.
     */
    private boolean surfaceReady;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    /**
     * Lets the inner PreviewSurfaceCallback update the outer view's state.
     */
    static void setSurfaceReady(
            CameraSourcePreview cameraSourcePreview, boolean ready) {
        cameraSourcePreview.surfaceReady = ready;
    }

    static void startCamera(CameraSourcePreview cameraSourcePreview)
            throws IOException {
        cameraSourcePreview.startIfReady();
    }

    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The flag must be set before startCamera, or startIfReady would return without
            // starting a camera whose start was already requested.
            setSurfaceReady(CameraSourcePreview.this, true);

            try {
                startCamera(CameraSourcePreview.this);
            } catch (Exception e) {
                Log.e("MIDemoApp:Preview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setSurfaceReady(CameraSourcePreview.this, false);
        }

        @Override
        public void surfaceChanged(
                SurfaceHolder holder,
                int format,
                int width,
                int height) {
        }
    }

    public CameraSourcePreview(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        startRequested = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(ctx);
        surfaceView.getHolder().addCallback(new PreviewSurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Any orientation other than portrait, including an undefined one, is treated as landscape.
     */
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d("MIDemoApp:Preview", "isPortraitMode returning false by default");
        return false;
    }

    private void setCameraSource(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;

        // A null source only clears the reference and requests no start.
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    private void startIfReady() throws IOException {
        // Returns quietly when either condition is missing; the other event, start or
        // surfaceCreated, calls back in here later.
        if (!startRequested || !surfaceReady) {
            return;
        }

        cameraSource.start(surfaceView.getHolder());

        // Asks for a new layout so onLayout can resize the SurfaceView to the preview size that is
        // now known.
        requestLayout();

        if (graphicOverlay != null) {
            boolean isFacingFront;
            Size size = cameraSource.getPreviewSize();
            // Example: a 1280x720 preview gives min 720 and max 1280, so the overlay sees a
            // 720x1280 image in portrait and a 1280x720 image in landscape.
            int min = Math.min(size.getHeight(), size.getWidth());
            int max = Math.max(size.getHeight(), size.getWidth());
            isFacingFront = cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT;

            if (isPortraitMode()) {
                // Swap width and height sizes when in portrait, since it will be rotated
                graphicOverlay.setImageSourceInfo(min, max, isFacingFront);
            } else {
                graphicOverlay.setImageSourceInfo(max, min, isFacingFront);
            }

            // Drops graphics drawn for the earlier image source so they are not shown over the new
            // preview.
            graphicOverlay.clearGraphics();
        }
        startRequested = false;
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        // The surface is released even when no camera source was set.
        surfaceView.getHolder().getSurface().release();
    }

    public void start(CameraSource cameraSource, GraphicOverlay graphicOverlay)
            throws IOException {
        this.graphicOverlay = graphicOverlay;
        setCameraSource(cameraSource);
    }

    public void resume() {
        if (CommonUtils.INSTANCE.hasCameraFlash() && cameraSource != null) {
            cameraSource.turnOnFlash();
        }
    }

    public void pause() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void stop() {
        if (CommonUtils.INSTANCE.hasCameraFlash() && cameraSource != null) {
            cameraSource.turnOffFlash();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The parent's measured size is the fallback aspect ratio until a camera source reports a
        // preview size; the cast requires the parent to be a FrameLayout.
        int cameraHeight = ((FrameLayout) getParent()).getMeasuredHeight();
        int cameraWidth = ((FrameLayout) getParent()).getMeasuredWidth();

        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();

            if (size != null) {
                cameraHeight = size.getHeight();
                cameraWidth = size.getWidth();

                // The preview size is given as it shows in portrait: swap width and height when
                // not in portrait mode. Parent sizes already fit the view.
                if (!isPortraitMode()) {
                    int tmp = cameraWidth;
                    cameraWidth = cameraHeight;
                    cameraHeight = tmp;
                }
            }
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;
        float ratio = (float) cameraWidth / cameraHeight;

        // Example in portrait: a 720x1280 preview has ratio 0.5625 in a 1080x1800 view (0.6), so
        // the else branch runs with verticalOffset (1920 - 1800) / 2 = 60, and the surface is laid
        // out from -60 to 1860.
        if (ratio > (float) layoutWidth / layoutHeight) {
            // Preview is wider than the view: fill the height and crop both sides evenly
            int horizontalOffset = (int) (ratio * layoutHeight - layoutWidth) / 2;
            surfaceView.layout(-horizontalOffset, 0, layoutWidth + horizontalOffset, layoutHeight);
        } else {
            // Preview is taller than the view: fill the width and crop top and bottom evenly
            int verticalOffset = (int) ((float) layoutWidth / ratio - layoutHeight) / 2;
            surfaceView.layout(0, -verticalOffset, layoutWidth, layoutHeight + verticalOffset);
        }
    }
}
