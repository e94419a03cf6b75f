// Stand-in for the handmark PullToRefresh library: base of the list and grid wrappers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) mRefreshableView).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    /**
     * Only hands emptyView to the list here; the library also moves it into the frame around the
     * list so it shows in the layout.
     */
    public final void setEmptyView(View emptyView) {
        mRefreshableView.setEmptyView(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return mRefreshableView.getCount() == 0 || (mRefreshableView.getFirstVisiblePosition() == 0
                && (mRefreshableView.getChildCount() == 0 || mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop()));
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int last = mRefreshableView.getCount() - 1;
        int lastVisible = mRefreshableView.getLastVisiblePosition();
        return mRefreshableView.getCount() == 0 || (lastVisible >= last - 1 && (mRefreshableView.getChildCount() == 0
                || mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1).getBottom()
                <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom()));
    }
}
