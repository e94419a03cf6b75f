/*
 * A ScrollView of fixed-height time-zone rows whose centre row is the selection. setItems builds
 * one TextView per item and sizes the view to offset*2+1 rows. select() clamps an index to the
 * rows with text, colours that row, scrolls it to the centre and reports a change to the listener.
 * Both a click on a row and the end of a drag or fling, once scrolling stops, lead to select().
 */
package com.melsatra.misc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** a vertical wheel: offset rows above and below the selected (centre) row; the items come padded by the caller */
public class WheelView extends ScrollView {
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, TimeZone timeZone);
    }

    OnWheelViewListener  listener;
    LinearLayout         views;
    List<TimeZone>       items         = new ArrayList<TimeZone>();
    /**
     * Rows shown above and below the centre row; setItems reads it when sizing the view, so set it
     * first.
     */
    int                  offset        = 1;
    int                  itemHeight;
    /**
     * -1 until the first select(), so the first selection always reaches the listener.
     */
    int                  selectedIndex = -1;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
        // Row height is 40 dp in pixels, e.g. 80 px at density 2.
        itemHeight = (int)(40 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnWheelViewListener(OnWheelViewListener l) {
        listener = l;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<TimeZone> list) {
        items.clear();
        items.addAll(list);
        views.removeAllViews();
        for (TimeZone tz : items) {
            // Each row captures its own index, so a click on a padding row is passed on and
            // clamped by select().
            final int index = views.getChildCount();
            TextView tv = new TextView(getContext());
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            tv.setText(tz.showString);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            views.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        }
        // E.g. offset 1 with 80 px rows gives a view 240 px high showing three rows; with no
        // layout params yet, the height is left alone.
        if (getLayoutParams() != null) {
            getLayoutParams().height = itemHeight * (offset * 2 + 1);
            requestLayout();
        }
    }

    /** position = index of the top row; the selected row is position + offset */
    public void setSeletion(int position) {
        // E.g. position 5 with offset 1 selects item 6, the row drawn at the centre when row 5 is
        // at the top.
        select(position + offset);
    }

    void select(int index) {
        // first and last are the outermost items with non-empty text, so blank padding rows can't
        // be selected: ['', A, B, ''] gives first 1 and last 2, and index 3 becomes 2. An empty
        // list leaves last at -1, so the clamp gives -1 and nothing happens.
        int first = 0, last = items.size() - 1;
        while (first < last && "".equals(items.get(first).showString))
            first++;
        while (last > first && "".equals(items.get(last).showString))
            last--;
        index = Math.min(last, Math.max(first, index));
        if (index < 0)
            return;
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView)views.getChildAt(i)).setTextColor(i == index ? Color.BLACK : Color.GRAY);
        }
        // The scroll that puts the row at the centre, e.g. index 2, offset 1 and 80 px rows give y
        // = 80; it is repeated after layout because ScrollView clamps a scroll to the content
        // measured so far.
        final int y = (index - offset) * itemHeight;
        scrollTo(0, y);
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, y);
            }
        });
        // Only a changed index is reported, so re-centring on a row already selected does not fire
        // the listener again.
        if (index != selectedIndex) {
            selectedIndex = index;
            if (listener != null)
                listener.onSelected(index, items.get(index));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean r = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // After the finger lifts, the scroll is polled every 50 ms until it stops moving, then
            // the nearest row is selected. E.g. scrollY 130 with 80 px rows rounds to 2, and
            // offset 1 makes it item 3.
            postDelayed(new Runnable() {
                int last = -1;

                @Override
                public void run() {
                    if (getScrollY() != last) {
                        last = getScrollY();
                        postDelayed(this, 50);
                    } else {
                        select(Math.round(getScrollY() / (float)itemHeight) + offset);
                    }
                }
            }, 50);
        }
        return r;
    }
}
