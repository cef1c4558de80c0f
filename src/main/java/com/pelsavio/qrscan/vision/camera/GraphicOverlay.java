/*
 * Draws detection graphics over the camera preview, mapping image coordinates to view coordinates
 * with a matrix that scales and center-crops the image. setImageSourceInfo records the image size
 * and lens facing, and layout changes mark the matrix stale. onDraw rebuilds the matrix lazily,
 * then draws each graphic while holding the shared lock. Callers on any thread can clear the
 * graphics or change the image info, since both take the lock and request a redraw with
 * postInvalidate.
 */
package com.pelsavio.qrscan.vision.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.qrscan.barcodescanner.BarcodeGraphic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GraphicOverlay extends View {

    /**
     * Guards the graphics list and the image source fields shared between drawing and callers.
     */
    private final Object lock = new Object();
    private final List graphics;
    private final Matrix transformationMatrix;
    private int imageWidth;
    private int imageHeight;

    public static float scaleFactor = 1.0f;
    private float offsetX;
    private float offsetY;
    private boolean isFacingFront;
    /**
     * Set on a layout change and on new image info, and cleared only after a rebuild, so the
     * matrix stays unchanged while the image size is still zero.
     */
    private boolean transformationDirty;

    private void markDirty(View view, int left, int top, int right, int bottom,
                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
        transformationDirty = true;
    }

    private void updateTransformationMatrix() {
        // Prevent divide by zero during calculations
        if (transformationDirty && imageWidth > 0 && imageHeight > 0) {
            // Example: a 720x1280 image in a 1080x1800 view gives a view ratio of 0.6, above the
            // image ratio of 0.5625, so the scale is 1080 / 720 = 1.5 and offsetY is (1920 - 1800)
            // / 2 = 60, the same 60-pixel crop the preview uses for these sizes.
            float viewAspectRatio = (float) getWidth() / getHeight();
            float imageAspectRatio = (float) imageWidth / imageHeight;
            offsetX = 0;
            offsetY = 0;

            if (viewAspectRatio > imageAspectRatio) {
                // The image width matches the view width; the height is cropped.
                scaleFactor = (float) getWidth() / imageWidth;
                offsetY = getWidth() / imageAspectRatio - getHeight();
                offsetY = offsetY / 2;
            } else {
                // The image height matches the view height; the width is cropped.
                scaleFactor = (float) getHeight() / imageHeight;
                offsetX = imageAspectRatio * getHeight() - getWidth();
                offsetX = offsetX / 2;
            }

            transformationMatrix.reset();
            transformationMatrix.setScale(scaleFactor, scaleFactor);
            transformationMatrix.postTranslate(-offsetX, -offsetY);

            if (isFacingFront) {
                // Flips x around the view center after scaling and cropping when the camera faces
                // front.
                transformationMatrix.postScale(-1.0f, 1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
            }

            transformationDirty = false;
        }
    }

    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }

        postInvalidate();
    }

    public List getGraphics() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate over it without holding the lock.
            return new Vector(graphics);
        }
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        graphics = new ArrayList();
        transformationMatrix = new Matrix();
        transformationDirty = true;
        addOnLayoutChangeListener((view, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight, oldBottom) -> {
                    markDirty(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                 }
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformationMatrix();

            Iterator iterator = graphics.iterator();
            while (iterator.hasNext()) {
                ((BarcodeGraphic) iterator.next()).draw(canvas, transformationMatrix);
            }
        }
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFacingFront) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isFacingFront = isFacingFront;
            transformationDirty = true;
        }

        postInvalidate();
    }
}
