/*
 * Start screen that routes taps on its navigation tiles to MainActivity and, when ads are enabled,
 * shows a banner ad. Each tile other than settings sets the activity's theme, stores the matching
 * navigation index and loads a new fragment; settings opens SettingsActivity instead. The AdView
 * made in showAdd is kept in a field so it can be destroyed when the view is rebuilt or the
 * fragment is destroyed.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;

public class StartFragment extends Fragment {

	private AdView adView;	
	private View myFragmentView;
	
	GlobalClass global;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.start,container,false);
		global = (GlobalClass) getActivity().getApplicationContext();
		// Runs after myFragmentView and global are set, as showAdd reads both.
		showAdd();
		return myFragmentView;
	}
	
	@Override
	public void onResume() {
	   super.onResume();
	}

	@Override
	public void onDestroy() {
	    // Releases the ad made in showAdd; adView stays null when no ad was shown.
	    if (adView != null) {
	    	adView.destroy();
	    }
	    super.onDestroy();
	}
	
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.navigation_remotes)) {
			MainActivity activity = (MainActivity) getActivity();
    		activity.setTheme(R.string.navigation_remotes);
        	// Indexes used here: info 0, remotes 1, server 2, help 3, upgrade 4.
        	activity.mNavigationItemIndex = 1;
        	activity.loadFragment(new RemotesFragment());
		} else if (v == getView().findViewById(R.id.navigation_server)) {
			MainActivity activity = (MainActivity) getActivity();
    		activity.setTheme(R.string.navigation_server);
        	activity.mNavigationItemIndex = 2;
        	activity.loadFragment(new ServerFragment());
		} else if (v == getView().findViewById(R.id.navigation_info)) {
			MainActivity activity = (MainActivity) getActivity();
    		activity.setTheme(R.string.navigation_info);
        	activity.mNavigationItemIndex = 0;
        	activity.loadFragment(new HomeFragment());
		} else if (v == getView().findViewById(R.id.navigation_help)) {
			MainActivity activity = (MainActivity) getActivity();
    		activity.setTheme(R.string.navigation_help);
        	activity.mNavigationItemIndex = 3;
        	activity.loadFragment(new HelpFragment());
		} else if (v == getView().findViewById(R.id.navigation_settings)) {
			// Settings leaves MainActivity's index and fragment unchanged.
			Intent myIntent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(myIntent);
		} else if (v == getView().findViewById(R.id.navigation_upgrade)) {
			MainActivity activity = (MainActivity) getActivity();
    		activity.setTheme(R.string.navigation_upgrade);
        	activity.mNavigationItemIndex = 4;
        	activity.loadFragment(new UpgradeFragment());
		}
	}
	
	public void showAdd() {
		LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		
		// Nothing happens when ads are off or the layout has no layout_ad container.
		if (PurchaseHelper.showAds() && layout != null) {
			Log.d(getTag(),"loading ad");
			
			// The ad of an earlier view of this fragment is released before a new one is made.
			if (adView != null) {
				adView.destroy();
			}
			
			// Multi-pane layouts get the larger leaderboard size with the large-banner id;
			// single-pane ones get a standard banner with the small-banner id.
			if (global.isMultiPane) {
				adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, global.admobLargeBannerId);
				layout.addView(adView);
			} else {
				adView = new AdView(getActivity(), AdSize.BANNER, global.admobSmallBannerId);
				layout.addView(adView);
			}
			
			
		    // Initiate a generic request to load it with an ad
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
	}
}
