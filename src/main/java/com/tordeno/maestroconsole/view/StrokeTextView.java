/*
 * Paints its text as a stroked outline with a fill on top, split at a horizontal pixel offset so
 * that the part before the split uses one color pair and the rest uses another. setText pads the
 * text, stores the offset and color, and shifts the offset past leading characters. onDraw
 * positions the text, picks colors and draws two clipped passes. Arabic mode swaps the color pairs
 * of the two parts.
 */
package com.tordeno.maestroconsole.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.tordeno.maestroconsole.R;

public class StrokeTextView extends TextView {

    final int baseStrokeWidth = 15;
    final int pastStrokeWidth = 15;
    /**
     * A value of 0 puts the text 10 px from the left edge; any other value aligns it near the
     * right edge.
     */
    private int textNo = 0;

    float baseX = 0;
    float baseY = 0;

    /**
     * Pixel offset from baseX where the first clipped region ends and the second begins.
     */
    int pasted = 0;

    String text = "";

    private boolean isArabic;

    int currentColor = Color.WHITE;

    Rect rectBase = new Rect();
    Rect rectPasted = new Rect();

    /**
     * Field initializers run after the TextView constructor, so getContext() is already available
     * here.
     */
    int colorSolidPast = ContextCompat.getColor(getContext(), R.color.solid_pasted);

    int colorDashedBase = Color.GRAY;
    int colorSolidBase = Color.WHITE;

    int colorDashedPasted = Color.GRAY;
    int colorSolidPasted = Color.BLUE;

    /**
     * Read once at construction; init uses it to center the baseline.
     */
    Paint.FontMetricsInt fontMetrics = getPaint().getFontMetricsInt();

    Paint paint;
    Rect rect;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Paint.setFakeBoldText control the style of text,NormalStyle or
        // BoldStyle.set True to BoldStyle
        paint.setFakeBoldText(true);
        // Paint.setTypeface() to make sure the type of text
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * setArabic must be called first, since both the padding and the offset adjustment read
     * isArabic.
     */
    public void setText(String text, int textNo, int pasted, int color) {

        if (!isArabic)
            text = " " + text;
        if (!isArabic)
            text = text + " ";

        super.setText(text);
        this.text = text;
        this.textNo = textNo;
        this.pasted = pasted;
        if (color == Color.BLUE) {
            currentColor = colorSolidPast;
        } else {
            currentColor = color;
        }


        if (getText().length() > 1 && pasted > 0) {
            try {
                if (!isArabic) {
                    // Adds the width of the padding space plus the first letter; the compound
                    // assignment truncates the float, e.g. 30 + 18.6 gives 48.
                    this.pasted += getPaint().measureText(getText(), 0, 2);
                } else {
                    // Arabic text is not padded, so the offset is instead pulled back by half the
                    // width of the first character.
                    this.pasted -= getPaint().measureText(getText(), 0, 1) / 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        invalidate();
    }

    public void setTextColor(int color) {
        super.setTextColor(color);
        Log.i("StrokeText", "set color:" + color);
    }

    private void drawSolidLine(Paint paint, Canvas canvas, int paintColor) {
        paint.setColor(paintColor);
        paint.setTextSize(getTextSize());//设置轮廓文字大小
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawText(getText().toString(), baseX, baseY, paint);
    }

    /**
     * Draws a 15 px stroke outline; both helpers set their own color, style and size on the shared
     * paint, so their order leaves no stale state.
     */
    private void drawDashed(Paint paint, int paintColor, Canvas canvas, boolean base) {
        paint.setColor(paintColor);
        paint.setStyle(Style.STROKE);//设置空心
        paint.setStrokeWidth(base ? baseStrokeWidth : pastStrokeWidth);  //设置轮廓宽度
        paint.setTextSize(getTextSize());//设置轮廓文字大小
        paint.setAntiAlias(true);


        canvas.drawText(getText().toString(), baseX, baseY, paint);//绘制轮廓
    }

    private void init(Canvas canvas) {
        rect = canvas.getClipBounds();

        if (textNo == 0) {
            baseX = 10;
        } else {
            // For right alignment, a 300 px view with 120 px of text gives baseX = 190.
            baseX = (float) getWidth() - getPaint().measureText(getText().toString()) + 10;
        }
        // Centers the font's top-to-bottom box in the clip rectangle with int math: a clip of
        // 0..100 with top -40 and bottom 10 gives 0 + 50/2 + 40 = 65.
        baseY = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2
                - fontMetrics.top;

    }

    public void setArabic(boolean isArabic) {
        this.isArabic = isArabic;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        init(canvas);

        // White means nothing is highlighted: left-to-right text gets a zero split, so all of it
        // is base, while Arabic text gets the full width, so all of it falls in the second pass.
        if (currentColor == Color.WHITE) {
            if (isArabic) {
                pasted = (int) getPaint().measureText(getText().toString());
            } else {
                pasted = 0;
            }
        }
        if (isArabic) {
            colorDashedBase = ContextCompat.getColor(getContext(), R.color.dashed_pasted);
            colorSolidBase = currentColor;
            colorDashedPasted = ContextCompat.getColor(getContext(), R.color.dashed_base);
            colorSolidPasted = Color.WHITE;
        } else {
            colorDashedBase = ContextCompat.getColor(getContext(), R.color.dashed_base);
            colorSolidBase = Color.WHITE;
            colorDashedPasted = ContextCompat.getColor(getContext(), R.color.dashed_pasted);
            colorSolidPasted = currentColor;
        }

        canvas.save();
        // When the split equals the truncated text width, the base region collapses to zero width
        // at the right edge and the first pass shows nothing.
        if (pasted == (int) getPaint().measureText(getText().toString())) {
            rectBase.left = getWidth();
            rectBase.top = 0;
            rectBase.right = getWidth();
            rectBase.bottom = getHeight();
        } else {

            rectBase.left = (int) (baseX + pasted);
            rectBase.top = 0;
            rectBase.right = getWidth();
            rectBase.bottom = getHeight();

        }
        // save/restore limits this clip to the first pass, and the outline is drawn before the
        // fill so the fill covers its inner half.
        canvas.clipRect(rectBase);
        drawDashed(paint, colorDashedBase, canvas, true);
        drawSolidLine(paint, canvas, colorSolidBase);
        canvas.restore();


        if (pasted == (int) getPaint().measureText(getText().toString())) {
            rectPasted.left = (int) baseX - 10;
            rectPasted.top = 0;
            rectPasted.right = getWidth();
            rectPasted.bottom = getHeight();

        } else {
            // The region starts 10 px left of the origin, which is x = 0 for left-aligned text, so
            // the start of the outline is kept.
            rectPasted.left = (int) baseX - 10;
            rectPasted.top = 0;
            rectPasted.right = (int) (baseX + pasted);
            rectPasted.bottom = getHeight();
        }

        canvas.clipRect(rectPasted);
        drawDashed(paint, colorDashedPasted, canvas, false);
        drawSolidLine(paint, canvas, colorSolidPasted);

    }

}
