/*
 * Shows a live screenshot of the remote computer, refreshed by two handler loops, sends slide
 * navigation commands, and turns touches on that image into pointer positions. The request loop
 * asks the network layer for a full screenshot and registers requestCallbackHandler. That handler
 * decodes the reply into screenshot_new and asks again at once, while the repaint loop moves the
 * pending bitmap into the ImageView. onResume starts both loops and onPause stops them, and
 * screen_active and touching gate every request.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.util.Date;

public class RemoteSlideshowFragment extends Fragment {
	private View myFragmentView;
	private AdView adView;
	private ActionBar actionBar;
	
	int duration = 0;
	int refreshintervalUpdateScreen = 20, refreshintervalRequestScreen = 50;
	int display_width, display_height, display_height_real, display_width_real;
	/**
	 * callbackReceived marks that the last screenshot request got its reply; touching pauses
	 * requests while a finger is on the image.
	 */
	boolean callbackReceived = false, touching = false;
	long lastScreenRequest;
	Boolean screen_active = true;
	
	private Handler mHandler = new Handler();
	
	Bitmap screenshot, screenshot_new;
	Date last_pointer_update = new Date();
	Handler updateScreenHandler = new Handler(), requestScreenHandler = new Handler(), requestCallbackHandler;	
	Runnable updateScreenRunnable, requestScreenRunnable;
	
	ImageView img_screen;
	
	GlobalClass global;
	int refreshinterval_screen = 50;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	myFragmentView = inflater.inflate(R.layout.remote_slideshow, container, false);
    	getActivity().setTitle(R.string.remote_slideshow);
    	
    	global = ((GlobalClass)getActivity().getApplicationContext());
    	global.network.setCurrentRemote(Commands.cmd_slideshow);
    	
    	if (!global.isMultiPane) {
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	
    	img_screen = (ImageView)myFragmentView.findViewById(R.id.img_screen);
    	// Created on the UI thread, so handleMessage runs there and shares the fields with the
    	// runnables without locking. The reply bytes arrive under the "cmd" key; a decoding
    	// failure leaves screenshot_new null, which updateScreen skips. Calling requestScreen at
    	// the end chains the next request right after each reply.
    	requestCallbackHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	global.network.resetCommandProcessingHandler();
        		try {
        			byte [] cmd = msg.getData().getByteArray("cmd");
            		
        			screenshot_new = DataHelper.byteArrayToBitmap(cmd);
        		} catch (Exception ex) {
        			screenshot_new = null;
        		}
        		
        		callbackReceived = true;
        		requestScreen();
            }
        };
    	
    	// Each run re-posts itself, giving a 20 ms repaint loop that lasts until onPause removes
    	// it.
    	updateScreenRunnable = new Runnable() {
    	    public void run() {
    	    	updateScreen();
    	    	updateScreenHandler.postDelayed(this, refreshintervalUpdateScreen);
    	    }
    	};
    	
    	// Also re-posts itself; this timer is what retries when a reply never arrives, since
    	// requestScreen then resends only after one second.
    	requestScreenRunnable = new Runnable() {
    	    public void run() {
    	    	requestScreen();
    	    	requestScreenHandler.postDelayed(this, refreshintervalRequestScreen);
    	    }
    	};
		
    	setTouchListeners();
    	setupActionBar();
    	return myFragmentView;
	}
    
    public void onResume() {
    	super.onResume();
    	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screen_active = true;
		setScreenDimensions();
		// The interval is re-read on every resume so a changed setting applies: 200 ms in low
		// traffic mode, otherwise 50 ms.
		if (DataHelper.getSetting("pref_low_traffic", false, global)) {
			refreshintervalRequestScreen = 200;
		} else {
			refreshintervalRequestScreen = 50;
		}
		updateScreenHandler.postDelayed(updateScreenRunnable, 10);
		requestScreenHandler.postDelayed(requestScreenRunnable, 10);
		// If the slideshow remote is not allowed, the upgrade dialog opens on top; the loops
		// posted above still run.
		checkLicense();
		getActivity().invalidateOptionsMenu();
    }
    
    public void onPause() {
    	super.onPause();
		// With this false, requestScreen does nothing, so a reply that arrives after pausing does
		// not chain a new request.
		screen_active = false;
		// onResume posts both runnables again.
		updateScreenHandler.removeCallbacks(updateScreenRunnable);
		requestScreenHandler.removeCallbacks(requestScreenRunnable);
    }
    
    public void onDestroy() {
		if (adView != null) {
		    adView.destroy();
		}
    	super.onDestroy();
    }
	
	/**
	 * Reached through the activity's onSlideshowClick; each button sends its text command at
	 * priority 2 through the feedback path.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.slideshow_prev)) {
			Command cmd = new Command("[cmd_slide]prev");
			cmd.setPriority((byte) 2);
			global.network.sendCommandWithFeedback(cmd);
			
		} else if (v == getView().findViewById(R.id.slideshow_play)) {
			Command cmd = new Command("[cmd_slide]pause");
			cmd.setPriority((byte) 2);
			global.network.sendCommandWithFeedback(cmd);
			
		} else if (v == getView().findViewById(R.id.slideshow_next)) {
			Command cmd = new Command("[cmd_slide]next");
			cmd.setPriority((byte) 2);
			global.network.sendCommandWithFeedback(cmd);
			
		}
	}
	
	public void checkLicense() {
		Remote remote = global.getRemoteByName("slideshow");
		if (!global.purchases.canUseRemote(remote)) {
	    	Intent myIntent = new Intent(getActivity(), DialogUpgrade.class);
	    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(myIntent);
		}
	}
	
	public void setupActionBar() {
		try {
	    	actionBar = getActivity().getActionBar();
	    	actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception ext) {}
	}
	
	public void setTouchListeners() {
		img_screen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are scaled to 0..255 over the image view's measured size; a touch at
				// x 540 on a 1080 pixel wide view gives 255*540/1080 = 127.5, sent as byte 127,
				// while 255 travels as the byte -1.
				byte x,y;
				float x_new,y_new;
				if (event.getAction() == MotionEvent.ACTION_DOWN){
		    		touching = true;
					// Sizes are re-read on each press because the view may have been measured or
					// resized since onResume.
					setScreenDimensions();
					
			    	x_new = (255*event.getX()/display_width);
					x = (byte)x_new;
			    	y_new = (255*event.getY()/display_height);
					y = (byte)y_new;
		    		
		    		if (x < 0) {x = (byte) (x+256);}
		    		if (y < 0) {y = (byte) (y+256);}
		    		
		    		byte [] data = {Commands.cmd_command, Commands.cmd_laser, (byte) 0, x, y};
		    		Command cmd = new Command(data);
		    		cmd.setPriority((byte) 0);
		    		global.network.sendCommand(cmd, false);
		    		
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE){
					touching = true;
					
			    	x_new = (255*event.getX()/display_width);
					x = (byte)x_new;
			    	y_new = (255*event.getY()/display_height);
					y = (byte)y_new;
					
		    		if (x < 0) {x = (byte) (x+256);}
		    		if (y < 0) {y = (byte) (y+256);}
		    		
		    		// Moves are throttled: a position goes out only if more than 20 ms passed
		    		// since the last sent move, about 50 per second at most. A press does not
		    		// reset this timestamp.
		    		if (last_pointer_update.getTime() < new Date().getTime() - 20) {
			    		byte [] data = {Commands.cmd_command, Commands.cmd_laser, (byte) 0, x, y};
			    		Command cmd = new Command(data);
			    		cmd.setPriority((byte) 0);
			    		global.network.sendCommand(cmd, false);
			    		last_pointer_update = new Date();
		    		}
					
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					touching = false;
						
				}
				return true;
			}
		});
    }
	
	private void setScreenDimensions() {
		DisplayMetrics display = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
    	// The width and height used for touch scaling are the image view's; the *_real values hold
    	// the whole display size from the display metrics.
    	display_width = img_screen.getMeasuredWidth();
    	display_height = img_screen.getMeasuredHeight();
    	display_height_real = display.heightPixels;
    	display_width_real = display.widthPixels;
	}
	
	/**
	 * The pending bitmap is taken once and cleared, so an unchanged frame is not set on the view
	 * again. Exceptions, such as getResources failing after the fragment is detached, are printed
	 * and the loop goes on.
	 */
	public void updateScreen() {
    	try {
	    	if (screenshot_new != null) {
	    		screenshot = screenshot_new;
		    	screenshot_new = null;
	    		img_screen.setImageDrawable(new BitmapDrawable(getResources(), screenshot));
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Called by both the timer and each reply. After a reply a new request goes out at once;
	 * without one it waits until the last request is at least 1000 ms old, so after a request at 0
	 * ms the ticks before 1000 ms return early. Registering requestCallbackHandler after sending
	 * routes the answer to it.
	 */
	public void requestScreen() {
		try {
			if (!touching && screen_active) {
				if (!callbackReceived) {
					long now = new Date().getTime();
					if (lastScreenRequest > now-1000) {
						return;
					}
				}
				
		    	Command cmd = new Command(Commands.cmd_request_screen_full);
		    	cmd.setPriority((byte) 0);
		    	global.network.sendCommand(cmd, false);
				global.network.setCommandProcessingHandler(requestCallbackHandler);
				lastScreenRequest = new Date().getTime();
				callbackReceived = false;
			}
		} catch (Exception ex) {}
	}
	
}
