/*
 * Builds the home dashboard from the shared GlobalClass state: a sent-command count that climbs in
 * steps to its final value, the three most used remotes with their usage share, the three most
 * recently connected servers, the connection status, app version, license and IP, plus an optional
 * ad banner. onCreateView inflates the layout and stores the application object, and onResume then
 * refills every figure through updateInfo, which keeps the chosen remotes and servers in fields.
 * onClick reads those fields, so tapping a server or remote row acts on whichever item the last
 * refresh put in that slot.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class HomeFragment extends Fragment {
	
    private View myFragmentView;
    GlobalClass global;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		myFragmentView = inflater.inflate(R.layout.home, container, false);	
	    global = ((GlobalClass)getActivity().getApplicationContext());
		showAdd();
		return myFragmentView;
	}
	
	@Override
	public void onResume() {
	    // Refreshing on every resume, not only at creation, shows changes made to the global state
	    // while the fragment was not in front.
	    updateInfo();
	    super.onResume();
	}
	
	@Override
	public void onDestroy(){
		// adView is set only when showAdd chose to show an ad, so it can still be null here.
		if(adView != null){
			adView.destroy();
		}
	    super.onDestroy();
	}
	
    /* button click events */
    
    public void onClick(View v) 
    {
			/* ui */
    	if(v == getView().findViewById(R.id.home_server_1)){
    		global.connectServer(server_first, true, true, null);
        } else if(v == getView().findViewById(R.id.home_server_2)){
        	global.connectServer(server_second, true, true, null);
        } else if(v == getView().findViewById(R.id.home_server_3)){
        	global.connectServer(server_third, true, true, null);
        } else if(v == getView().findViewById(R.id.frequently_icon_1)){
        	global.showRemote(remote_first, getActivity());
        } else if(v == getView().findViewById(R.id.frequently_icon_2)){
        	global.showRemote(remote_second, getActivity());
        } else if(v == getView().findViewById(R.id.frequently_icon_3)){
        	global.showRemote(remote_third, getActivity());
        } else if(v == getView().findViewById(R.id.home_command_count)){
        	global.showRateDialog();
        }
        	
			/* social icons */
    	else if(v == getView().findViewById(R.id.social_icon_1)){
    		Intent intent = new Intent (Intent.ACTION_VIEW);
    		try {
    			// getPackageInfo throws when the named package is not installed, so the catch
    			// swaps the app-specific URI for the plain web URL; either way the intent is
    			// started and the tap is tracked.
    			getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
    			intent.setData(Uri.parse(getString(R.string.url_facebook_intent)));
    		} catch (Exception e) {
    			intent.setData(Uri.parse(getString(R.string.url_facebook)));
    		}
            startActivity(intent);
            global.trackEvent("ui_action", "btn_social", "facebook", null);
        } else if(v == getView().findViewById(R.id.social_icon_2)){
        	Intent intent = new Intent (Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(getString(R.string.url_google)));
            startActivity(intent);
            global.trackEvent("ui_action", "btn_social", "google", null);
        } else if(v == getView().findViewById(R.id.social_icon_3)){
        	Intent intent = new Intent (Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(getString(R.string.url_update)));
            startActivity(intent);
            global.trackEvent("ui_action", "btn_social", "playstore", null);
        }
    }
	
    /* informational data */
    
	public void updateInfo(){
		// The command count, remotes and servers are refreshed first, then the version, license
		// and IP text fields.
		updateCommandCount();
		updateFrequentlyUsed();
		updateRecentConnections();
		
        TextView version = (TextView) myFragmentView.findViewById(R.id.home_version);
		version.setText(String.valueOf(DataHelper.getAppVersion(getActivity().getApplication())));
		
        TextView license = (TextView) myFragmentView.findViewById(R.id.home_license);
        license.setText(String.valueOf(global.purchases.getAppLicenseString(getActivity().getApplication())));
        
        TextView ip = (TextView) myFragmentView.findViewById(R.id.home_ip);
        ip.setText(String.valueOf(global.network.app_ip));
	}
	
	/* command count animated */
	
	private Handler countAnimationHandler;
	/**
	 * Delay between animation steps in milliseconds; the step size below is chosen so the count
	 * needs at most about 100 steps, roughly two seconds.
	 */
	private int countDelay = 20; //in ms
	private int count;
	private int countCurrent;
	private int countInterval;
	private TextView countText;
	
	public void updateCommandCount(){
		countText = (TextView) myFragmentView.findViewById(R.id.home_command_count);
		countText.setText(String.valueOf(0));
		
		count = global.network.commands_sent;
		countCurrent = 0;
		
		// 2000 / countDelay is 100, so the step is one hundredth of the total: 250 commands give a
		// step of 2, and a random 0 to 9 added each tick makes the figure reach 250 well before
		// 100 ticks; below 100 commands the step is 0 and only the random part moves it.
		countInterval = count / (2000 / countDelay);
		
		// Handler() binds to the calling thread's looper, the main thread in these lifecycle
		// callbacks, so run executes there and may update the TextView.
		countAnimationHandler = new Handler();
		Runnable mUpdate = new Runnable() {
    	    public void run() {
    	    	countCurrent = countCurrent + countInterval + (int) (Math.random()*10);
    	    	// The random part can overshoot, so the value is clamped to count; the chain stops
    	    	// once count is reached, and with count 0 the first tick clamps to 0 and stops.
    	    	if(countCurrent > count){
    	    		countCurrent = count;
    	    	}
    	    	countText.setText(String.valueOf(countCurrent));
    	    	countText.invalidate();
    	    	if(countCurrent < count){
    	    		countAnimationHandler.postDelayed(this, countDelay);
    	            }
        	    }
    	};
    	countAnimationHandler.postDelayed(mUpdate, countDelay);
}
	
	/* frequently used remotes */
	
	private Remote remote_first;
	private Remote remote_second;
	private Remote remote_third;

	public void updateFrequentlyUsed(){
        // Placeholder remotes with count -1 seed the ranking, so any real remote with a count of 0
        // or more can replace them; with fewer than three remotes, placeholders stay in the later
        // slots.
        remote_first = new Remote ();
        remote_second = new Remote ();
        remote_third = new Remote ();
        
        remote_first.count = -1;
        remote_second.count = -1;
        remote_third.count = -1;
        
		// One pass keeps the top three by count: a new leader moves first to second and second to
		// third, and the strict comparisons keep the earlier remote on a tie. For counts 5, 9, 7:
		// 5 becomes first, 9 pushes it to second, 7 lands between them, giving 9, 7, 5.
		for (int i=0; i<global.remotes.size(); i++){
			Remote remote = global.remotes.get(i);
			if (remote.count > remote_third.count){
				if (remote.count > remote_second.count){
					if (remote.count > remote_first.count){
						remote_third = remote_second;
						remote_second = remote_first;
						remote_first = remote;
					}else{
						remote_third = remote_second;
						remote_second = remote;
					}
				}else{
					remote_third = remote;
				}
				
				
			}
		}
		
        ImageView first_icon = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_1);
        setRemoteDrawable(remote_first, first_icon);
        TextView first_text = (TextView) myFragmentView.findViewById(R.id.frequently_text_1);
        // Each slot shows its share of all commands as a whole percentage from
        // Remote.getUsagePercent.
        first_text.setText(String.valueOf(remote_first.getUsagePercent(global.remotes) + "%"));
        
        ImageView second_icon = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_2);
        setRemoteDrawable(remote_second, second_icon);
        TextView second_text = (TextView) myFragmentView.findViewById(R.id.frequently_text_2);
        second_text.setText(String.valueOf(remote_second.getUsagePercent(global.remotes) + "%"));
        
        ImageView third_icon = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_3);
        setRemoteDrawable(remote_third, third_icon);
        TextView third_text = (TextView) myFragmentView.findViewById(R.id.frequently_text_3);
        third_text.setText(String.valueOf(remote_third.getUsagePercent(global.remotes) + "%"));
	}
	
	/* recently used servers */
	
	private Server server_first;
	private Server server_second;
	private Server server_third;
	
	public void updateRecentConnections(){
		server_first = new Server();
		server_second = new Server();
		server_third = new Server();
		
		// Placeholder servers start at time 0, so only servers whose last connection is later than
		// that can fill a slot; the same top-three shift used for remotes then ranks them by most
		// recent time.
		server_first.lastConnection .setTime(0);
		server_second.lastConnection.setTime(0);
		server_third.lastConnection.setTime(0);
		
		for (int i=0; i<global.servers.size(); i++){
			Server server = global.servers.get(i);
			if (server.lastConnection.getTime() > server_third.lastConnection.getTime()){
				if (server.lastConnection.getTime() > server_second.lastConnection.getTime()){
					if (server.lastConnection.getTime() > server_first.lastConnection.getTime()){
						server_third = server_second;
						server_second = server_first;
						server_first = server;
					}else{
						server_third = server_second;
						server_second = server;
					}
				}else{
					server_third = server;
				}
				
				
			}
		}
		
		TextView server_view = (TextView) myFragmentView.findViewById(R.id.home_server_1);
		// A null name marks an unfilled placeholder slot, and its row is hidden; a filled slot is
		// shown again.
		if (server_first.name != null){
			server_view.setText(String.valueOf(server_first.name));
			server_view.setVisibility(View.VISIBLE);
		}else{
			server_view.setVisibility(View.GONE);
		}
		server_view = (TextView) myFragmentView.findViewById(R.id.home_server_2);
		if (server_second.name != null){
			server_view.setText(String.valueOf(server_second.name));
			server_view.setVisibility(View.VISIBLE);
		}else{
			server_view.setVisibility(View.GONE);
		}
		server_view = (TextView) myFragmentView.findViewById(R.id.home_server_3);
		if (server_third.name != null){
			server_view.setText(String.valueOf(server_third.name));
			server_view.setVisibility(View.VISIBLE);
		}else{
			server_view.setVisibility(View.GONE);
		}
		
		TextView status = (TextView) myFragmentView.findViewById(R.id.home_server_connected);
        // INVISIBLE, unlike GONE, keeps the status view's space in the layout, so the views around
        // it keep their place when the connection changes.
        if(global.network.isConnected){
        	status.setVisibility(View.VISIBLE);
        }else{
        	status.setVisibility(View.INVISIBLE);
        }
		
	}
	
	/* miscellaneous */
	
    public void setRemoteDrawable(Remote remote, ImageView image){
        // Names other than the eight listed leave the image unchanged, so such a remote keeps
        // whatever drawable the ImageView already had.
        if (remote.name.equals("mouse")){
            image.setImageResource(R.drawable.remote_mouse);
        }else if (remote.name.equals("keyboard")){
            image.setImageResource(R.drawable.remote_keyboard);
        }else if (remote.name.equals("live")){
            image.setImageResource(R.drawable.remote_live);
        }else if (remote.name.equals("scrolling")){
            image.setImageResource(R.drawable.remote_scroll);
        }else if (remote.name.equals("media")){
            image.setImageResource(R.drawable.remote_media);
        }else if (remote.name.equals("slideshow")){
            image.setImageResource(R.drawable.remote_slideshow);
        }else if (remote.name.equals("speech")){
            image.setImageResource(R.drawable.remote_speech);
        }else if (remote.name.equals("shortcuts")){
            image.setImageResource(R.drawable.remote_shortcuts);
        }
    }
    
    private AdView adView;
	
	public void showAdd(){
		LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		// The banner is built only when the purchases object allows ads and the layout contains
		// the ad container.
		if (global.purchases.showAds() && layout != null){
            Log.d(getTag(), "loading ad");
            // The banner of an earlier view of this fragment is released before a new one is made.
            if (adView != null){
            	adView.destroy();
            }
            // Multi-pane layouts get the wider leaderboard size with its own ad unit id;
            // single-pane ones get the standard banner.
            if (global.isMultiPane){
            	adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, global.admobLargeBannerId);
            }else{
            	adView = new AdView(getActivity(), AdSize.BANNER, global.admobSmallBannerId);
            }
            layout.addView(adView);
            AdRequest request = new AdRequest();
            adView.loadAd(request);
		}
	}
	   
}
