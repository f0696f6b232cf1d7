/*
 * Draws a gray full circle, a white arc over it for the progress, and the number in the center;
 * setProgress stores the value and calls invalidate so that onDraw redraws with it.
 */
package com.tordeno.maestroconsole.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows the progress (0..100), with the percentage written in the middle.
 */
public class CircleProgress extends View {

    private final int strokeWidth = 10;
    private int progress = 0;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF oval = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(strokeWidth);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting strokeWidth keeps the stroke, which is centered on the path, inside the
        // view: a 200 by 200 view gives cx 100 and radius 90.
        float radius = Math.min(cx, cy) - strokeWidth;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise, so progress 25 gives a
        // 90 degree sweep.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the text is centered on cy.
        canvas.drawText(progress + "%", cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }

}
