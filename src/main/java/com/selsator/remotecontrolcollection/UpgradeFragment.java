/*
 * Shows the upgrade screen: cards offering each paid feature, a field for an unlock code, and
 * buttons that get, check or reset the code or start a purchase. onCreateView inflates the layout,
 * caches the cards and code widgets, then calls updateInfo, which shows or hides cards from the
 * license and purchase state in the application's GlobalClass and fills the code field from saved
 * preferences. onClick routes each button by comparing the clicked view with views looked up in
 * the fragment's view, so the view must exist when it runs. Billing is set up on every resume, and
 * its helper is disposed on destroy.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class UpgradeFragment extends Fragment {
	
	private View myFragmentView;
	
	/**
	 * Application-wide object that every purchase, network and tracking call goes through; it is
	 * set in onCreateView, which the lifecycle runs before onResume and any click.
	 */
	GlobalClass global;
	
	private RelativeLayout cardAds, cardThanks, cardPro, cardLive, cardMedia, cardSlideshow;
	
	private EditText editTextCode;
	private Button btnReset;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.upgrade, container, false);
		// Resizing the window when the soft keyboard opens keeps the code field and its buttons
		// reachable while typing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The cast requires the app's Application class to be GlobalClass.
		global = (GlobalClass) getActivity().getApplicationContext();
	    
	    // assign elements
		cardThanks = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_thanks);
		cardAds = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_ads);
		cardPro = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_pro);
		cardLive = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_live);
		cardMedia = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_media);
		cardSlideshow = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_slideshow);
		
		editTextCode = (EditText) myFragmentView.findViewById(R.id.edit_upgrade_code);
		btnReset = (Button) myFragmentView.findViewById(R.id.btn_upgrade_reset);
		
		// updateInfo reads every card field and the code widgets, so it must run only after all of
		// them are assigned above.
		updateInfo();
		
		return myFragmentView;
	}


	
	public void onResume() {
		super.onResume();
		
		// Billing is set up again on each resume, so it is ready whenever the screen comes back to
		// the front.
		global.purchases.setupBilling(getActivity());
	}
	

	public void onDestroy() {
		super.onDestroy();
		try {
			// The helper is disposed and cleared so it is not reused after destroy; any exception
			// here is swallowed, so onDestroy always completes.
			if (global.purchases.purchase_helper != null) global.purchases.purchase_helper.dispose(); 
			global.purchases.purchase_helper = null;
		} catch (Exception e) {
			
		}
	}
	
	
    public void onClick(View v) {
    	// get code
    	if (v == getView().findViewById(R.id.btn_upgrade_get_code)) {
    		// With a connection, the request goes to the connected host as a process-string
    		// command; without one, a dialog explains how to get the code instead.
    		if (global.network.isConnected) {
    			Command cmd = new Command(Commands.cmd_process_string+"http://code.remote-app.example/?ref=rcc");
    			cmd.setPriority((byte) 2);
    			global.network.sendCommandWithFeedback(cmd);
			} else {
				UiHelper.showDialog(getString(R.string.upgrade_get_code), getString(R.string.upgrade_get_code_description), getActivity());
			}
    		global.trackEvent("ui_action", "btn_upgrade", "code_get", null);
    	}
    	
    	// check code
    	else if (v == getView().findViewById(R.id.btn_upgrade_check)) {
    		
    		// Typing "deviceid" does not check a code; it opens an email chooser prefilled with
    		// this device's ID.
    		if (editTextCode.getText().toString().equals("deviceid")) {
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    			emailIntent.setType("plain/text");
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@remote-app.example" });
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device ID");
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My device ID is: ["+DataHelper.getDeviceId(global)+"]. My issue:\n\n\n");
    			startActivity(Intent.createChooser(emailIntent, "Send Device ID"));
			}
    		
    		else {
    			// create callback
    			Handler callbackHandler = new Handler() { 
        		    @Override
        		    public void handleMessage(Message msg)
        		    {
        		    	updateInfo();
        		    } 
        		};
        		
        		// verify code
        		global.purchases.checkCode(editTextCode.getText().toString(), getActivity(), global, callbackHandler);
        		
        		global.trackEvent("ui_action", "btn_upgrade", "code_check", null);
    		}
    		
    	}
    	
    	// reset code
    	else if (v == getView().findViewById(R.id.btn_upgrade_reset)) {
    		
    		// delete saved data
    		DataHelper.deletePreference("code", getActivity().getApplication());
    		// Both saved keys are removed, so the next updateInfo finds no code and keeps the
    		// reset button disabled.
    		DataHelper.deletePreference("code_registered", getActivity().getApplication());
    		
    		editTextCode.setText("");
    		
    		// Disables the clicked reset button itself, since there is now no code left to reset.
    		v.setEnabled(false);
    		
    		// back to free
    		global.purchases.unlockRemotes(getActivity());
    		
    		global.trackEvent("ui_action", "btn_upgrade", "code_reset", null);
    	}
    	
    	else if (v == getView().findViewById(R.id.btn_upgrade_pro)) {
    		// Without in-app billing, Pro is bought from the store page for the build's store;
    		// otherwise the billing flow is started.
    		if (!global.purchases.billingSupported) {
    			// get pro via external store site
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		switch (global.store) {
				case GlobalClass.STORE_PLAYSTORE:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_playstore)));
					break;
				case GlobalClass.STORE_BLACKBERRY:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_blackberry)));
					break;
				case GlobalClass.STORE_AMAZON:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_amazon)));
					break;
				case GlobalClass.STORE_SAMSUNG:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_samsung)));
					break;
				case GlobalClass.STORE_ANDROIDPIT:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_androidpit)));
					break;
				default:
					intent.setData(Uri.parse(getString(R.string.url_upgrade_default)));
					break;
				}
	    		// If no app can open the store link, startActivity throws and the default upgrade
	    		// URL is opened instead; that second launch is not guarded.
	    		try {
	    			startActivity(intent);
				} catch (Exception e) {
					// could be not installed, so open in browser
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.url_upgrade_default)));
					startActivity(intent);
				}
	    		
	    		global.trackEvent("ui_action", "btn_upgrade", "upgrade_pro_external", null);
    		} else {
    			// purchase using inapp billing
	    		global.purchases.purchasePro(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);    		
	    		global.trackEvent("ui_action", "btn_upgrade", "upgrade_pro", null);
    		}
    		
		} else if (v == getView().findViewById(R.id.btn_upgrade_live)) {
    		global.purchases.purchaseLive(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);    		
    		global.trackEvent("ui_action", "btn_upgrade", "upgrade_live", null);
    		
		} else if (v == getView().findViewById(R.id.btn_upgrade_media)) {
    		global.purchases.purchaseMedia(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);    		
    		global.trackEvent("ui_action", "btn_upgrade", "upgrade_media", null);
    		
		} else if (v == getView().findViewById(R.id.btn_upgrade_slideshow)) {
    		global.purchases.purchaseSlideshow(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);    		
    		global.trackEvent("ui_action", "btn_upgrade", "upgrade_slideshow", null);
    		
		}
    		
    }
     
	
	/*************************** UPGRADE ***********************************
	 * get ui elements, update their values and visibility
	 ***********************************************************************/
	
	public void updateInfo() {
		//toggle visibilities of the ads, the cards and buttons
		if (global.purchases.getAppLicense() != 0) {
			// These checks run in sequence and only hide cards, so purchases combine: with Live
			// and Media bought, the ads, Live and Media cards are hidden while Pro and Slideshow
			// stay as the layout left them.
			if (global.purchases.isPurchasedPro()) {
				cardAds.setVisibility(View.GONE);
				cardPro.setVisibility(View.GONE);
				cardLive.setVisibility(View.GONE);
				cardMedia.setVisibility(View.GONE);
				cardSlideshow.setVisibility(View.GONE);
				cardThanks.setVisibility(View.VISIBLE);
			}
			if (global.purchases.isPurchasedLive()) {
				cardAds.setVisibility(View.GONE);
				cardLive.setVisibility(View.GONE);
			}
			if (global.purchases.isPurchasedMedia()) {
				cardAds.setVisibility(View.GONE);
				cardMedia.setVisibility(View.GONE);
			}
			if (global.purchases.isPurchasedSlideshow()) {
				cardAds.setVisibility(View.GONE);
				cardSlideshow.setVisibility(View.GONE);
			}
		}
		// This runs after the license checks and wins over them: with Pro bought but billing
		// unsupported, the thanks card is shown and the Pro card becomes visible again.
		if (!global.purchases.billingSupported) {
			cardAds.setVisibility(View.GONE);
			cardPro.setVisibility(View.VISIBLE);
			cardLive.setVisibility(View.GONE);
			cardMedia.setVisibility(View.GONE);
			cardSlideshow.setVisibility(View.GONE);
		}
		
		
		// check for code
		String code = DataHelper.getPreference("code", getActivity().getApplication());
		// A null preference means no code was saved; when one exists, the field shows the active
		// message rather than the stored code itself.
		if (code != null) {
			editTextCode.setText(getString(R.string.upgrade_activate_isactive));
			btnReset.setEnabled(true);
		} else {
			btnReset.findViewById(R.id.btn_upgrade_reset).setEnabled(false);
		}
		
	}
	
	
}
