package com.selsator.remotecontrolcollection;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class RemoteMouseFragment extends Fragment {
	
	private View myFragmentView;
	
	GlobalClass global;
	Boolean mousedown = false;
	Boolean scrolling = false;
	Boolean keyboardVisible = false;
	int refreshinterval = 30;
	int display_width;
	int display_height;
	int display_width_real;
	int display_height_real;

	private ActionBar actionBar;
		
	byte values[];
	
	ImageView touch_main;
	ImageView touch_left;
	ImageView touch_right;
	ImageView btn_keyboard;
	TextView textView_recentlySent;
	EditText edit_focus;
	
	Handler fadeOutHandler;
	Handler clearRecentHandler;
	Runnable fadeOutRunnable;
	Runnable clearRecentRunnable;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.remote_mouse, container, false);
        try {
        	
	        getActivity().setTitle(R.string.remote_mouse);
        	global = (GlobalClass) getActivity().getApplicationContext();
	        global.network.setCurrentRemote((byte) 21);
	        
	        edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
	        edit_focus.requestFocus();
	        touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);
	        touch_left = (ImageView) myFragmentView.findViewById(R.id.touch_left);
	        touch_right = (ImageView) myFragmentView.findViewById(R.id.touch_right);
	        btn_keyboard = (ImageView) myFragmentView.findViewById(R.id.btn_keyboard);
	        textView_recentlySent = (TextView) myFragmentView.findViewById(R.id.recently_sent);
	        
	        fadeOutHandler = new Handler();
	        fadeOutRunnable = new Runnable() {
	     	    @Override
	     	    public void run() {
	     	    	hideRecentlySent();
	     	    }
	     	};
	     	clearRecentHandler = new Handler();
	        clearRecentRunnable = new Runnable() {
	     	    @Override
	     	    public void run() {
	     	    	RemoteMouseFragment.this.recentlySent = "";
	     	    }
	     	};

	     	setTouchListeners();      
	        setupActionBar();
	        initAd();
    	} catch (Exception e) {
    		// restart the app from its launch activity
    		Intent i = getActivity().getBaseContext().getPackageManager().
    			getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
    	}   
        
        return myFragmentView;
    }
	
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenDimensions();
        if (DataHelper.getSetting("pref_low_traffic", false, global)) {
        	refreshinterval = 50;
        }
        startUpdating(50);
    } 
    
    public void onPause() {
    	super.onPause();
    	stopUpdating();
    	hideKeyboard();
    }
    
    public void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
	
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.home_server_1)) {
		}
	}
	
	public void setupActionBar(){
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);			
		} catch (Exception ex) {
		}	
	}
	
	private AdView adView;
	public void initAd() {
		LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);

		if (global.purchases.showAds() && layout != null) {
			Log.d(this.getTag(), "loading ad");
			
			// Create the adView
			if (global.isMultiPane) {
				adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
			} else {
				adView = new AdView(getActivity(), AdSize.BANNER, GlobalClass.admobSmallBannerId);
			}
			
			// Add the adView to it
			layout.addView(adView);
			  
			// Initiate a generic request to load it with an ad
			AdRequest request = new AdRequest();
			request.setGender(AdRequest.Gender.MALE);
			adView.loadAd(request);
		}
	}
	
	public void showAd() {
		LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);	
		}
	}
	
	public void hideAd() {
		LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		if (layout != null) {
			layout.setVisibility(View.GONE);	
		}
	}
	
	String recentlySent = "";
	public void addRecentlySent(String s) {
		if (s.equals("<Back>")) {
			if (recentlySent.length() > 0) {
				recentlySent = recentlySent.substring(0, recentlySent.length() - 1);
			}
		} else if (s.equals("<Enter>")) {
			recentlySent += " [return] ";
		} else {
			recentlySent += s;
		}
		
		if (recentlySent.length() > 24) {
			recentlySent = UiHelper.shortenStringFromStart(recentlySent, 20);
		}
		
		textView_recentlySent.setText(recentlySent);
		showRecentlySent();
	}
	
	public void showRecentlySent() {
		UiHelper.fadeInView(textView_recentlySent, 0.05f);
		clearRecentHandler.removeCallbacks(clearRecentRunnable);
		fadeOutHandler.removeCallbacks(fadeOutRunnable);
		fadeOutHandler.postDelayed(fadeOutRunnable,2000);
	}
	
	public void hideRecentlySent() {
		UiHelper.fadeOutView(textView_recentlySent, 0.01f);
		clearRecentHandler.postDelayed(clearRecentRunnable,2000);
	}

	
	public void setTouchListeners() {			
		touch_main.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mousedown = true;
					scrolling = isScroll(event.getX());
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x00, getScreenPosition(event.getX(0)),getScreenPosition(event.getY(0))});
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x02, getScreenPosition(event.getX(0)), getScreenPosition(event.getY(0)), getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1))});
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x03, getScreenPosition(event.getX(0)), getScreenPosition(event.getY(0)), getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1))});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mousedown = false;
					scrolling = false;
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x01, getScreenPosition(event.getX(0)),getScreenPosition(event.getY(0))});
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveEvent(event);
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				global.network.sendCommand(cmd, false);
				return true;
			}
		});
		
		touch_left.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_left.setPressed(true);
					cmd.setData(new byte[] {});
					cmd.setPriority((byte) 2);
					global.network.sendCommandWithFeedback(cmd);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					mousedown = true;
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x02, getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1))});
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					mousedown = false;
					cmd.setData(new byte[]{(byte)0x80, (byte) 21, (byte) 0x03,getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1))});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_left.setPressed(false);
					cmd.setData(new byte[] {});					
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				global.network.sendCommand(cmd, false);
				return true;
			}
		});
		
		touch_right.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_right.setPressed(true);
					cmd.setData(new byte[] {});
					cmd.setPriority((byte) 2);
					global.network.sendCommandWithFeedback(cmd);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_right.setPressed(false);
					cmd.setData(new byte[] {});					
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				global.network.sendCommand(cmd, false);
				return true;
			}
		});
		
		btn_keyboard.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	toggleKeyboard();
		    }
		});
	}

	
	private void moveEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			values = new byte[]{(byte)0x80, (byte) 21, (byte) 0x04, 
					getScreenPosition(event.getX(0)), getScreenPosition(event.getY(0)), 
					getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1))};
		} else if (scrolling) {
			values = new byte[]{(byte)0x80, (byte) 21, (byte) 0x09, 
					(byte) 0x00, getScreenPosition(event.getY(0))};
		} else {
			values = new byte[]{(byte)0x80, (byte) 21, (byte) 0x04, 
					getScreenPosition(event.getX(0)), getScreenPosition(event.getY(0))};
		}
	}
	
	private boolean isScroll(float x) {
		int x_percent = (int)(100 * x / touch_main.getWidth());
		if (x_percent > 90) {
			scrolling = true;
			return true;
		} else {
			scrolling = false;
			return false;			
		}
	}
	
	private void setScreenDimensions() {
        DisplayMetrics display_metrics_phone = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics_phone);
        if (display_metrics_phone.widthPixels > display_metrics_phone.heightPixels) {
        	display_height = display_metrics_phone.heightPixels;
        	display_width = display_metrics_phone.widthPixels;
        } else {
        	display_height = display_metrics_phone.widthPixels;
        	display_width = display_metrics_phone.heightPixels;
        }
        display_height_real = display_metrics_phone.heightPixels;
        display_width_real = display_metrics_phone.widthPixels;
	}
	
	private byte getScreenPosition(float distance) {
        return (byte)((int)(255 * distance / display_width));
	}

	
	Handler updateHandler = new Handler();
	private Runnable updateValuesTask = new Runnable() { 
        public void run() { 	
        	if (values != null) {                      
		        Command cmd = new Command(values);
	            cmd.setPriority((byte) 0);
	            values = null;                
		        global.network.sendCommand(cmd, false);
        	}
        	updateHandler.removeCallbacks(updateValuesTask);
        	updateHandler.postDelayed(updateValuesTask, refreshinterval);
        } 
    };
    
    public void startUpdating(int delay) {
    	 try {
    		 updateHandler.removeCallbacks(updateValuesTask);
    		 updateHandler.postDelayed(updateValuesTask, delay);
    	 } catch (Exception ex) {
    		 ex.printStackTrace();
    	 }
    }
    
    public void stopUpdating() {
    	 try {
    		 updateHandler.removeCallbacks(updateValuesTask);
    	 } catch (Exception ex) {
    		 ex.printStackTrace();
    	 }
    }
    
    private void toggleKeyboard() {
		if (!keyboardVisible) {
			showKeyboard();
		} else {
			hideKeyboard();
		}
    }
    
    @SuppressLint("NewApi") private void showKeyboard() {
    	actionBar.setHomeButtonEnabled(false);
	    InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (m != null) {
		    m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		    hideAd();
	    }
	    keyboardVisible = true;
    }
    
    @SuppressLint("NewApi") private void hideKeyboard() {
    	actionBar.setHomeButtonEnabled(true);
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
    	showAd();
    	keyboardVisible = false;
    }
}
