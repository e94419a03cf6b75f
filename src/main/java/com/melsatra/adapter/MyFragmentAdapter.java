/*
 * Feeds a ViewPager a fixed list of fragments held by reference: page i is fragments.get(i), and
 * the page count is the list size.
 */
package com.melsatra.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import java.util.List;

public class MyFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public MyFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) { // CamHelpFragment.getView() is its page inside the frame FragmentManager wraps it in
        View page = ((Fragment) object).getView();
        // A page matches when the fragment's view is the pager's child itself or sits directly
        // inside it. A fragment whose view is still null matches nothing.
        return page == view || page != null && page.getParent() == view;
    }
}
