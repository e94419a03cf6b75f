/*
 * Fragment that shows an ad block and lets the user turn ads off: it inflates the layout, caches
 * the ad container, and a click on the remove button clears the app-wide ads flag and hides the
 * container.
 */
package com.melsatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

public class AdsFragment extends Fragment {

	View adsView;
	View layout_ad_ll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		adsView = inflater.inflate(
				R.layout.layout_ads,
				container, false);
		init(adsView);
		return adsView;
	}
	
	/**
	 * layout_ad_ll is set only in init, so call this only after onCreateView has run.
	 */
	public void setVisibility(int visibility){
		layout_ad_ll.setVisibility(visibility);
	}

	private void init(final View view) {
		
		layout_ad_ll = view.findViewById(R.id.ocam_layout_ad_ll);
		// INVISIBLE hides the remove button but keeps its space in the layout.
		view.findViewById(R.id.remove_ads).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.remove_ads).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// GONE removes the container from the layout as well as hiding it.
						NVAppManager.getInstance().setShowAds(false);
						view.findViewById(R.id.ocam_layout_ad_ll).setVisibility(View.GONE);
					}
				});
		return;
	}

}
