/*
 * Single-method contract for drawing onto a given canvas with a paint, radius, width and height.
 */
package com.tordeno.maestroconsole.roundimage;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface DrawCornerImage {

    void drawCornerImage(Canvas canvas, Paint paint, float radius, int width, int height);
}
