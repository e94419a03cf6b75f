/*
 * One page of a help guide, built from resource IDs given to a constructor: onCreateView inflates
 * the page layout and fills whichever image, text, frame-animation and flipper views that layout
 * contains. The IDs are saved in the instance state and read back in onCreate, so a page rebuilt
 * through the empty constructor shows the same content. A zero ID means not given, and that part
 * of the page is left as the layout defines it.
 */
package com.melsatra.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qkeeper.R;

public class CamHelpFragment extends Fragment {

	View view;
	int viewId;
	AnimationDrawable animationDrawable;
	int imageResId;
	int animId;
	ImageView image;
	ImageView image2;
	ViewFlipper viewFilpper;
	int stringId2;
	TextView textView1;
	TextView textView2;
	int stringId1;
	/**
	 * Each constructor sets some IDs; any ID it does not take stays 0 and is skipped in
	 * onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewID) {
		this.viewId = viewID;
	}
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewID,int imageId) {
		this.viewId = viewID;
		this.imageResId = imageId;
	}
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewID, int imageId,int animId,int stringId1,int stringId2) {
		this.viewId = viewID;
		this.imageResId = imageId;
		this.stringId1 = stringId1;
		this.stringId2 = stringId2;
		this.animId = animId;
	}
	
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewID, int imageId,int animId) {
		this.viewId = viewID;
		this.imageResId = imageId;
		this.animId = animId;
	}
	/**
	 * The system uses this constructor when it recreates the fragment; the IDs then come from the
	 * saved state in onCreate.
	 */
	@SuppressLint("ValidFragment")
	public CamHelpFragment(){
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // made again by the system: the page's resources were kept
			// The array order viewId, imageResId, animId, stringId1, stringId2 must match the
			// order written in onSaveInstanceState.
			int[] ids = savedInstanceState.getIntArray("help page");
			viewId = ids[0];
			imageResId = ids[1];
			animId = ids[2];
			stringId1 = ids[3];
			stringId2 = ids[4];
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("help page", new int[] {viewId, imageResId, animId, stringId1, stringId2});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// viewId is a layout resource, and the views looked up below may be missing from it, which
		// is why each one is checked for null.
		view = inflater.inflate(viewId, container, false);
		
		image = (ImageView) view.findViewById(R.id.image);
		image2= (ImageView) view.findViewById(R.id.image_2);
		
		textView1 = (TextView) view.findViewById(R.id.qrconfig_guide_paragraph1);
		textView2 = (TextView) view.findViewById(R.id.qrconfig_guide_paragraph2);
		
		// When imageResId is 0, setting it as the background clears any background the layout
		// gave.
		if (image != null)
			image.setBackgroundResource(imageResId);
		if (textView1 != null){
			if(stringId1 != 0){
				textView1.setText(stringId1);
			}
			// textView2 is only reached when paragraph1 exists, so a layout that has paragraph1
			// and receives a nonzero stringId2 must also contain paragraph2.
			if(stringId2 != 0){
				textView2.setText(stringId2);
				textView2.setVisibility(View.GONE);
			}
		}
		
		if(image2 != null){
			if(animId != 0){
				image2.setBackgroundResource(animId);
			}
			// The background is either the animId resource just set or the layout's own, and it is
			// animated only if it is a frame animation.
			if(image2.getBackground() instanceof AnimationDrawable){
				animationDrawable = (AnimationDrawable) image2.getBackground();

			}
			if(animationDrawable != null){
				// setOneShot(false) makes the frames loop instead of stopping on the last one.
				animationDrawable.setOneShot(false);  
				animationDrawable.start();
			}
		}	
			
		
		viewFilpper = (ViewFlipper) view.findViewById(R.id.flipper);
		if(viewFilpper != null){
			viewFilpper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_in));
			viewFilpper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_out));
			// The flipper moves to its next child every 5000 ms, using the push in and push out
			// animations.
			viewFilpper.setFlipInterval(5000);
			viewFilpper.startFlipping();
		}
		return view;
	}

	@Override
	public View getView() {
		return view;
	}

}
