package com.tordeno.maestroconsole.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing five rows with the selected one in the middle. Two blank rows are
 * kept above the first item and two below the last, so the index given to onSelected is the
 * list index + 2. A row is selected when a scroll stops (snapping to the nearest row) or when
 * the row is tapped.
 */
public class WheelView extends ScrollView {

    // blank rows above and below the items
    private static final int OFFSET = 2;

    private LinearLayout views;
    // items with the blank rows
    private List<String> items = new ArrayList<String>();
    private int itemHeight = 0;
    private int selectedIndex = OFFSET;
    private int initialY;

    private OnWheelViewListener onWheelViewListener;

    // runs until the scroll has stopped, then snaps to the nearest row
    private Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int newY = getScrollY();
            if (initialY != newY) {
                initialY = newY;
                postDelayed(scrollerTask, 50);
            } else if (itemHeight > 0) {
                int index = Math.round((float) newY / itemHeight);
                smoothScrollTo(0, index * itemHeight);
                onSelected(index + OFFSET);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    public void setItems(List<String> list) {
        items.clear();
        for (int i = 0; i < OFFSET; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < OFFSET; i++) {
            items.add("");
        }

        views.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int row = i;
            TextView tv = new TextView(getContext());
            tv.setText(items.get(i));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setSingleLine(true);
            tv.setGravity(Gravity.CENTER);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            tv.setPadding(padding, padding, padding, padding);
            if (row >= OFFSET && row < items.size() - OFFSET) {
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelection(row - OFFSET);
                    }
                });
            }
            views.addView(tv);
            if (itemHeight == 0) {
                tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                itemHeight = tv.getMeasuredHeight();
                requestLayout();
            }
        }

        selectedIndex = OFFSET;
        refreshItemView();
        scrollTo(0, 0);
    }

    /**
     * Scrolls to the item at the given list index and selects it.
     */
    public void setSelection(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, position * itemHeight);
            }
        });
        onSelected(position + OFFSET);
    }

    private void onSelected(int index) {
        selectedIndex = index;
        refreshItemView();
        if (onWheelViewListener != null) {
            onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    private void refreshItemView() {
        for (int i = 0; i < views.getChildCount(); i++) {
            TextView tv = (TextView) views.getChildAt(i);
            tv.setTextColor(i == selectedIndex ? Color.WHITE : Color.GRAY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // always shows the selected row with OFFSET rows above and below it
        if (itemHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            initialY = getScrollY();
            postDelayed(scrollerTask, 50);
        }
        return super.onTouchEvent(ev);
    }

    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

}
