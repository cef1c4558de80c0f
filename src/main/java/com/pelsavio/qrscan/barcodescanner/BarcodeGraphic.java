/*
 * Holds one rectangle and a green stroke paint 4 wide, and strokes that rectangle each time draw
 * is called with the current matrix.
 */
package com.pelsavio.qrscan.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A code's box on the GraphicOverlay. The box is in image coordinates; the overlay's matrix maps
 * it onto the view when drawn.
 */
public class BarcodeGraphic {

    private final RectF box;
    private final Paint paint = new Paint();

    public BarcodeGraphic(RectF box) {
        this.box = box;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    public void draw(Canvas canvas, Matrix transformation) {
        RectF mapped = new RectF();
        // Maps into a new rectangle so the stored box keeps image coordinates; mapRect gives the
        // bounds of the mapped corners, so a rotation still draws an axis-aligned box.
        transformation.mapRect(mapped, box);
        canvas.drawRect(mapped, paint);
    }
}
