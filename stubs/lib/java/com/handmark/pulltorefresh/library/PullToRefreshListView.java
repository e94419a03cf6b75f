// Stand-in for the handmark PullToRefresh library (PullToRefreshListView): as in the library, the loading line sits in
// a list header, so item positions handed to the click listeners count that header (first item = 1).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context);
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected void addLoadingView(View loadingView) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(loadingView);
        mRefreshableView.addHeaderView(frame, null, false);
    }
}
