/*
 * Shows the grid of remotes, opens the one a user taps through the shared application object, and
 * marks three of them with a lock icon based on the purchase state. onCreateView inflates the
 * layout and fetches the application object before updateLocked runs, because updateLocked reads
 * both.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RemotesFragment extends Fragment{
	
	GlobalClass global;
	private View myFragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remotes,container,false);
		global = (GlobalClass) getActivity().getApplicationContext();

		updateLocked();
		
		return myFragmentView;
	}
	
	/**
	 * Compares the tapped view with each remote tile in turn and passes the matching remote name
	 * to global.showRemote; a view that matches no tile is ignored. The scroll tile maps to the
	 * name "scrolling", not "scroll".
	 */
	public void onClick(View v) {
		
    	if (v == getView().findViewById(R.id.remote_mouse)) global.showRemote("mouse", getActivity());
    	else if (v == getView().findViewById(R.id.remote_keyboard)) global.showRemote("keyboard", getActivity());
    	else if (v == getView().findViewById(R.id.remote_live)) global.showRemote("live", getActivity());
    	else if (v == getView().findViewById(R.id.remote_scroll)) global.showRemote("scrolling", getActivity());
    	else if (v == getView().findViewById(R.id.remote_media)) global.showRemote("media", getActivity());
    	else if (v == getView().findViewById(R.id.remote_slideshow)) global.showRemote("slideshow", getActivity());
    	else if (v == getView().findViewById(R.id.remote_speech)) global.showRemote("speech", getActivity());
    	else if (v == getView().findViewById(R.id.remote_shortcuts)) global.showRemote("shortcuts", getActivity());
		
    }
	
	/**
	 * Only live, media and slideshow get a lock icon: the open-lock image when purchases allow the
	 * remote, and the closed-lock image otherwise. It must run after onCreateView, as it uses
	 * myFragmentView and global.
	 */
	public void updateLocked() {
		ImageView lock = (ImageView) myFragmentView.findViewById(R.id.info_live);
		if (global.purchases.canUseRemote(global.getRemoteByName("live"))) {
			lock.setImageResource(R.drawable.ic_action_not_secure);
		} else {
			lock.setImageResource(R.drawable.ic_action_secure);
		}
		
		lock = (ImageView) myFragmentView.findViewById(R.id.info_media);
		if (global.purchases.canUseRemote(global.getRemoteByName("media"))) {
			lock.setImageResource(R.drawable.ic_action_not_secure);
		} else {
			lock.setImageResource(R.drawable.ic_action_secure);
		}
		
		lock = (ImageView) myFragmentView.findViewById(R.id.info_slideshow);
		if (global.purchases.canUseRemote(global.getRemoteByName("slideshow"))) {
			lock.setImageResource(R.drawable.ic_action_not_secure);
		} else {
			lock.setImageResource(R.drawable.ic_action_secure);
		}
	}
	
	
}
