/*
 * A pull is tracked only when the touch starts while the first row is showing. While the finger
 * moves, the header switches between the pull and release labels. Lifting more than 120 pixels
 * below the start begins a refresh through clickRefresh. The refreshing flag blocks new pulls
 * until onRefreshComplete clears it and puts the given text in the header. Every event still
 * reaches ListView for normal scrolling.
 */
package com.melsatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.qkeeper.R;

/** ListView with a header: pulling it down (or clickRefresh()) calls OnRefreshListener.onRefresh() */
public class PullToRefreshListView extends ListView {
    /**
     * Measured in pixels from MotionEvent.getY, not in dp.
     */
    private static final int PULL_DISTANCE = 120;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private TextView header;
    private boolean refreshing;
    /**
     * -1 means no pull is tracked; any touch Y inside the view is 0 or more.
     */
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        header = new TextView(context);
        header.setId(R.id.pull_to_refresh_header);
        header.setPadding(10, 20, 10, 20);
        header.setText(R.string.pull_to_refresh_pull_label);
        // Not selectable, so the header cannot be clicked as an item, yet it still takes list
        // position 0.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        onRefreshListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag that starts with row 3 at the top gives -1, so it can never trigger a
                // refresh.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    header.setText(ev.getY() - downY > PULL_DISTANCE ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at y=50 and up at y=200 gives 150 > 120, so a refresh starts.
                if (downY >= 0 && !refreshing && ev.getY() - downY > PULL_DISTANCE) {
                    clickRefresh();
                }
                downY = -1;
                break;
        }
        // Passing every event on to super keeps scrolling and item clicks working.
        return super.onTouchEvent(ev);
    }

    /** shows the refreshing header and asks the listener to refresh */
    public void clickRefresh() {
        // clickRefresh does not check this flag itself, so calling it twice calls the listener
        // twice.
        refreshing = true;
        // Scrolls to position 0, the header, so the refreshing label can be seen.
        setSelection(0);
        header.setText(R.string.pull_to_refresh_refreshing_label);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete(String lastUpdatedText) {
        refreshing = false;
        header.setText(lastUpdatedText);
    }
}
