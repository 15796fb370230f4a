/*
 * Shows the help screen and turns taps on its cards and buttons into actions: the setup guide held
 * by the application object, two web pages opened through NetworkHelper, and two plain-text email
 * drafts for feedback and support. onCreateView must run first, because it stores the application
 * object that onClick uses. onClick finds the tapped item by comparing the view's identity with
 * views looked up in the fragment's layout, and a view matching none of them does nothing.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

public class HelpFragment extends Fragment {
	
    private View myFragmentView;
    GlobalClass global;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		myFragmentView = inflater.inflate(R.layout.help, container, false);	
	    // The application context is cast to GlobalClass, so that class must be the app's
	    // Application class or this cast throws.
	    global = ((GlobalClass)getActivity().getApplicationContext());
		return myFragmentView;
	}
	
    /* button click events */
    
    public void onClick(View v) 
    {
			/* ui */
    	if(v == getView().findViewById(R.id.help_card_setup)){
    		global.showSetupGuide();
        }else if(v == getView().findViewById(R.id.help_card_troubleshooting)){
        	Log.d(global.TAG, "Troubleshooting");
        	NetworkHelper.openWebsite(this.getString(R.string.url_troubleshooting), getActivity());
        } else if(v == getView().findViewById(R.id.help_card_faq)){
        	NetworkHelper.openWebsite(this.getString(R.string.url_faq), getActivity());
        }else if(v == getView().findViewById(R.id.btn_help_feedback)){
        	// Both email branches build an ACTION_SEND intent whose EXTRA_EMAIL takes an array of
        	// recipients; the body is pre-filled with the app version, device model and Android
        	// release, then ends in blank lines for the user's own text.
        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        	emailIntent.setType("text/plain");
        	String[] addresses = {"feedback@mail.example"};
        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
        	emailIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + " Feedback");
        	emailIntent.putExtra (android.content.Intent.EXTRA_TEXT, "I'm using " + this.getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and want to give the following feedback:" + "\n\n\n\n");
        	// A chooser is shown, so the user picks the mail app each time.
        	startActivity(Intent.createChooser(emailIntent, "Send feedback"));
        }else if(v == getView().findViewById(R.id.btn_help_support)){
        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        	emailIntent.setType("text/plain");
        	String[] addresses = {"support@mail.example"};
        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
        	emailIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + " Support");
        	emailIntent.putExtra (android.content.Intent.EXTRA_TEXT, "I'm using " + this.getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and need some support. My Problem is:" + "\n\n\n\n");
        	startActivity(Intent.createChooser(emailIntent, "Ask for support"));
        }
    }
	   
}
