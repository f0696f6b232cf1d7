/*
 * Draws a marker line one fifth across the view and has the attached Pitch draw its bar for the
 * current time. setPos only moves time forward. While the view is visible, setPos asks for a
 * redraw and onDraw passes the canvas to Pitch; while it is hidden, setPos calls Pitch with a null
 * canvas. reset blanks the view until the next forward position.
 */
package com.tordeno.maestroconsole.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tordeno.maestroconsole.R;

public class PitchView extends ImageView {

	private Typeface mTypeface = Typeface.SERIF;
	Paint paint;

	/**
	 * Time last passed to Pitch; setPos ignores any time not greater than this.
	 */
	long lastTime = 0;
	long time = 0;

	Pitch pitch;

	/**
	 * Stays false until the first forward setPos, so onDraw draws nothing after construction or
	 * reset.
	 */
	boolean initUp;

	public PitchView(Context context) {
		super(context);
		init();
	}

	public PitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public PitchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();

	}

	public void setPos(long time) {
		this.time = time;

		if (time > lastTime) {
			initUp = true;

			if (getVisibility() == View.VISIBLE) {
				invalidate();

			} else {
				if (pitch != null) {
					// A hidden view is not drawn, so Pitch is advanced here without a canvas and
					// lastTime is updated directly.
					pitch.displayOnlyBar(null, time);
					lastTime = time;
				}

			}
		}
	}

	private void init() {

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.white));
		paint.setTextSize(20);// 根据需要自己调整
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		// Paint.setFakeBoldText control the style of text,NormalStyle or
		// BoldStyle.set True to BoldStyle
		paint.setFakeBoldText(true);
		// Paint.setTypeface() to make sure the type of text
		paint.setTypeface(mTypeface);

	}

	public void reset() {
		time = 0;
		lastTime = 0;
		initUp = false;
		invalidate();
	}

	public void setPitch(Pitch pitch) {
		this.pitch = pitch;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (initUp) {

			if (pitch != null) {
				// Integer division: a view 502 px wide puts the line at x = 100.
				canvas.drawLine(getWidth() / 5, 0, getWidth() / 5, getHeight(), paint);
				pitch.displayOnlyBar(canvas, time);
				lastTime = time;
			}

		}

	}

}
