/*
 * Side navigation list for the remotes screen. A tap is forwarded by remote name to the hosting
 * RemotesActivity. The host can clear every item's highlight and then highlight one item, in a
 * colour that follows the dark-theme setting. The class keeps no state of its own; each method
 * looks the items up again in the current view.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.helper.DataHelper;

public class RemotesNavigationFragment extends Fragment {

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remotes_navigation, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Tile ids map to the same eight names used elsewhere, with the scroll item sent as
	 * "scrolling". A ClassCastException follows if the host activity is not a RemotesActivity.
	 */
	public void onClick(View v) {
    	if (v == getView().findViewById(R.id.navigation_mouse)) ((RemotesActivity) getActivity()).showRemoteByName("mouse");
    	else if (v == getView().findViewById(R.id.navigation_keyboard)) ((RemotesActivity) getActivity()).showRemoteByName("keyboard");
    	else if (v == getView().findViewById(R.id.navigation_live)) ((RemotesActivity) getActivity()).showRemoteByName("live");
    	else if (v == getView().findViewById(R.id.navigation_scroll)) ((RemotesActivity) getActivity()).showRemoteByName("scrolling");
    	else if (v == getView().findViewById(R.id.navigation_media)) ((RemotesActivity) getActivity()).showRemoteByName("media");
    	else if (v == getView().findViewById(R.id.navigation_slideshow)) ((RemotesActivity) getActivity()).showRemoteByName("slideshow");
    	else if (v == getView().findViewById(R.id.navigation_speech)) ((RemotesActivity) getActivity()).showRemoteByName("speech");
    	else if (v == getView().findViewById(R.id.navigation_shortcuts)) ((RemotesActivity) getActivity()).showRemoteByName("shortcuts");
    }
	
	/**
	 * Makes all eight items transparent, so calling it before setItemBackground leaves exactly one
	 * item highlighted. It needs the fragment view, so it throws a NullPointerException if called
	 * before onCreateView has run.
	 */
	public void resetItemBackgrounds() {
		getView().findViewById(R.id.navigation_mouse).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_keyboard).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_live).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_scroll).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_media).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_slideshow).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_speech).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_shortcuts).setBackgroundResource(android.R.color.transparent);
	}
	
	/**
	 * Uses grey_dark when pref_dark_theme is on and holo_blue_light otherwise, with false as the
	 * default when the setting is absent. Any exception, for example when the fragment has no
	 * activity, is swallowed and the background stays unchanged.
	 */
	public void setItemBackground(View v) {
		try {
			int attrColor;
			if (DataHelper.getSetting("pref_dark_theme",false,(GlobalClass) getActivity().getApplicationContext())) attrColor = R.color.grey_dark;
			else attrColor = R.color.holo_blue_light;
			v.setBackgroundResource(attrColor);
		} catch (Exception ex) { }
	}
	
}
