// Stand-in for the handmark PullToRefresh library (com.handmark.pulltorefresh.library.PullToRefreshBase): a vertical
// LinearLayout around the refreshable view. A drag down from the top (or up from the end) past a threshold, or
// setRefreshing(), shows the loading line and calls the refresh listener; onRefreshComplete() hides it again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;

        boolean permitsPullToRefresh() {
            return this != DISABLED && this != MANUAL_REFRESH_ONLY;
        }

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    protected final TextView mLoadingView;
    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private boolean mRefreshing;
    private float mDownY;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mLoadingView = new TextView(context);
        // A fixed text line stands in for the library's loading layout, which shows pull, release
        // and refreshing labels with an indicator.
        mLoadingView.setText("Loading...");
        mLoadingView.setVisibility(GONE);
        mRefreshableView = createRefreshableView(context, attrs);
        addLoadingView(mLoadingView);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Where the loading line goes: above the refreshable view here; ListView puts it in a list header. */
    protected void addLoadingView(View loadingView) {
        addView(loadingView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Whether the refreshable view shows its first / last item fully, so a drag means a pull. */
    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final void setRefreshing() {
        if (!mRefreshing && mMode != Mode.DISABLED) {
            mCurrentMode = mMode.showHeader() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            startRefresh();
        }
    }

    /**
     * Hides the line at once, while the library scrolls the header back out of sight.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mLoadingView.setVisibility(GONE);
    }

    private void startRefresh() {
        mRefreshing = true;
        mLoadingView.setVisibility(VISIBLE);
        if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_START) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mMode.permitsPullToRefresh() && !mRefreshing) {
            float dy = event.getY() - mDownY;
            int threshold = getHeight() / 5 + 1;
            if (dy > threshold && mMode.showHeader() && isReadyForPullStart()) {
                mCurrentMode = Mode.PULL_FROM_START;
                startRefresh();
                return true;
            }
            if (-dy > threshold && mMode.showFooter() && isReadyForPullEnd()) {
                mCurrentMode = Mode.PULL_FROM_END;
                startRefresh();
                return true;
            }
        }
        return false;
    }
}
