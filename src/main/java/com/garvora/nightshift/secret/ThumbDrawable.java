/*
 * Fills the shape with the drawable's own paint first, then strokes the same shape with a second
 * anti-aliased paint, so the grey outline is drawn over the fill's edge.
 */
package com.garvora.nightshift.secret;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * The round thumb of NightShiftSwitch: the shape filled with one colour and outlined in grey.
 */
public class ThumbDrawable extends ShapeDrawable {
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThumbDrawable(Shape shape, int color, int outlineWidth, int size) {
        super(shape);
        getPaint().setColor(color);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineWidth);
        outlinePaint.setColor(0xFFAAAAAA);
        // Both intrinsic sizes take size, so the thumb is square for the seek bar's layout.
        setIntrinsicWidth(size);
        setIntrinsicHeight(size);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);
        shape.draw(canvas, outlinePaint);
    }
}
