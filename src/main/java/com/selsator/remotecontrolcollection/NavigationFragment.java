/*
 * Shows the navigation list and swaps the main content when an item is tapped. onClick clears the
 * highlight from every item, highlights the tapped one, then sets the MainActivity title, stores
 * the item's index in mNavigationItemIndex and passes a new fragment to loadFragment.
 * showItemByIndex lets other code select an item by number by sending the matching view down the
 * same onClick path. The settings item opens a separate activity instead of a fragment.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.helper.DataHelper;

public class NavigationFragment extends Fragment {
	
	private String TAG = "rcc";
	
	@Override
	public void onStart(){
		super.onStart();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.navigation, container, false);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	   
    public static interface OnNavigationItemSelectedListener{
        void onNavigationItemSelected(int index);
        
    }
    
    public void onClick(View v) 
    {
    	// Clearing all six items before highlighting v leaves one item marked; settings is
    	// highlighted too, although it only starts an activity and leaves mNavigationItemIndex as
    	// it was.
    	this.resetItemBackgrounds();
    	this.setItemBackground(v);
    	
    	if(v == getView().findViewById(R.id.navigation_home)){
    		// getActivity is cast to MainActivity, so this fragment must be hosted by that
    		// activity.
    		MainActivity mainActivity = (MainActivity) getActivity();
    		mainActivity.setTitle(R.string.app_name);
    		// Indexes 0 to 4 match the cases in showItemByIndex, so a stored index passed back
    		// there reselects the same screen.
    		mainActivity.mNavigationItemIndex = 0;
    		Fragment fragment = new HomeFragment();
    		mainActivity.loadFragment(fragment);
    		
        }else if(v == getView().findViewById(R.id.navigation_remotes)){
        	MainActivity mainActivity = (MainActivity) getActivity();
        	mainActivity.setTitle(R.string.navigation_remotes);
        	mainActivity.mNavigationItemIndex = 1;
    		Fragment fragment = new RemotesFragment();
    		mainActivity.loadFragment(fragment);
        
        }else if(v == getView().findViewById(R.id.navigation_server)){
        	MainActivity mainActivity = (MainActivity) getActivity();
        	mainActivity.setTitle(R.string.navigation_server);
        	mainActivity.mNavigationItemIndex = 2;
    		Fragment fragment = new ServerFragment();
    		mainActivity.loadFragment(fragment);
    		
        }else if(v == getView().findViewById(R.id.navigation_help)){
        	MainActivity mainActivity = (MainActivity) getActivity();
        	mainActivity.setTitle(R.string.navigation_help);
        	mainActivity.mNavigationItemIndex = 3;
    		Fragment fragment = new HelpFragment();
    		mainActivity.loadFragment(fragment);
    	
        }else if(v == getView().findViewById(R.id.navigation_upgrade)){
        	MainActivity mainActivity = (MainActivity) getActivity();
        	mainActivity.setTitle(R.string.navigation_upgrade);
        	mainActivity.mNavigationItemIndex = 4;
    		Fragment fragment = new UpgradeFragment();
    		mainActivity.loadFragment(fragment);

        }else if(v == getView().findViewById(R.id.navigation_settings)){
        	Intent myIntent = new Intent(getActivity(), SettingsActivity.class);
        	startActivity(myIntent);
        }
        
    }
    
    public void showItemByIndex(int index){
    	View v;
    	// Any exception while finding or clicking the item, for example when getView returns null
    	// because the view is not created yet, is swallowed and the selection is skipped.
    	try{
    	// Index 5 selects settings, which starts SettingsActivity; any number outside 0 to 5 falls
    	// back to home.
    	switch (index) {
        case 0:  
        	v = getView().findViewById(R.id.navigation_home);
                  break;
         
        case 1:  
        	v = getView().findViewById(R.id.navigation_remotes);
                  break;
                 
        case 2:  
        	v = getView().findViewById(R.id.navigation_server);
                  break;
                  
        case 3:  
        	v = getView().findViewById(R.id.navigation_help);
                  break;
                  
        case 4:  
        	v = getView().findViewById(R.id.navigation_upgrade);
                  break;
                  
        case 5:  
        	v = getView().findViewById(R.id.navigation_settings);
                  break;
                  
        default: 
        	v = getView().findViewById(R.id.navigation_home);
                  break;
                  
    	}
    	onClick(v);
    	}catch(Exception ex){
    	}
    }
    
    public void resetItemBackgrounds(){
    	getView().findViewById(R.id.navigation_home).setBackgroundResource(android.R.color.transparent);
    	getView().findViewById(R.id.navigation_remotes).setBackgroundResource(android.R.color.transparent);
    	getView().findViewById(R.id.navigation_server).setBackgroundResource(android.R.color.transparent);
    	getView().findViewById(R.id.navigation_help).setBackgroundResource(android.R.color.transparent);
    	getView().findViewById(R.id.navigation_upgrade).setBackgroundResource(android.R.color.transparent);
    	getView().findViewById(R.id.navigation_settings).setBackgroundResource(android.R.color.transparent);
    }
    
    public void setItemBackground(View v){
    	int attrColor;
        // The theme setting is read on every call with default false, so the highlight colour
        // follows a theme change the next time an item is selected.
        boolean isDarkTheme = DataHelper.getSetting("pref_dark_theme", false, (GlobalClass) getActivity().getApplicationContext());
        if (isDarkTheme) {
        	attrColor = R.color.grey_dark;
        } else {
        	attrColor = R.color.holo_blue_light;
        }
        v.setBackgroundResource(attrColor);
    }
	   
}
