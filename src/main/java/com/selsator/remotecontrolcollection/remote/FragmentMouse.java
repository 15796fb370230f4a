/*
 * Turns the screen into a remote touch pad with mouse buttons and a keyboard. Pad down and up send
 * commands at once. Moves record every pointer into a pending byte array, which a Handler loop
 * sends at priority 0 every refreshinterval ms. A touch that starts in the right tenth of the pad
 * scrolls. Key events from a hidden EditText go to KeyboardListener and are echoed in a label that
 * fades after 2 s and is emptied 2 s later. onResume starts the loop and checks the remote's
 * unlock state; onPause stops the loop and hides the keyboard.
 */
package com.selsator.remotecontrolcollection.remote;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentMouse extends Fragment {
	
	private View myFragmentView;
	
	MobileApp app;
	Remote currentRemote;
	KeyboardListener keyboardListener;
	Boolean mousedown = false;
	/**
	 * True while the current pad touch began in the scroll strip; isScroll sets it on down and it
	 * is cleared on up.
	 */
	Boolean scrolling = false;
	Boolean keyboardVisible = false;
	/**
	 * Milliseconds between pointer sends. onResume raises it to 50 when the low-update setting is
	 * on, and nothing in this class lowers it back.
	 */
	int refreshinterval = 30;

	private ActionBar actionBar;
		
	/**
	 * Pending pointer command for the update task; null means nothing to send.
	 */
	byte values[];
	
	RelativeLayout touch_main;
	TouchArea touchArea;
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
        myFragmentView = inflater.inflate(R.layout.fragment_remote_mouse, container, false);
        // Any failure during setup relaunches the app's launch activity with CLEAR_TOP. The
        // inflated view is still returned.
        try {
        	
        	app = (MobileApp) getActivity().getApplication();
	        currentRemote = app.getRemotes().getRemoteById(Remote.REMOTE_MOUSE);
	        keyboardListener = new KeyboardListener(app);
	        
	        edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
	        edit_focus.requestFocus();
	        touch_main = (RelativeLayout) myFragmentView.findViewById(R.id.touch_main);
	        // TouchArea is told about the first down, the last up and every move's points so it
	        // can draw the touches.
	        touchArea = new TouchArea(getActivity());
	        touch_main.addView(touchArea);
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
	     	    	// Empties the echo buffer only after the label has faded. Typing again before
	     	    	// this runs cancels it, so the text continues on the same line.
	     	    	FragmentMouse.this.recentlySent = "";
	     	    }
	     	};

	     	setTouchListeners();      
	        setupActionBar();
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
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
        	refreshinterval = 50;
        }
        startUpdating(50);
        // Asks the remote to request an unlock whenever it reports itself as locked.
        checkLicense(currentRemote);
        app.getHints().showHint(HintHelper.HINT_MOUSE_MULTITOUCH);
    } 
    
    public void onPause() {
    	super.onPause();
    	stopUpdating();
    	hideKeyboard();
    }
    
    // check if the current remote is unlocked
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }
	
	public void setupActionBar(){
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);			
		} catch (Exception ex) {
		}	
	}
	
	String recentlySent = "";
	/**
	 * "<Back>" removes one character, "<Enter>" appends " [return] ", and anything else is
	 * appended as is. After Enter, Back removes only the trailing space of " [return] ". Above 24
	 * characters the text is cut to its last 20; for example, 25 characters keep characters 6 to
	 * 25. This leaves slack so trimming does not run on every key.
	 */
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
			recentlySent = recentlySent.substring(recentlySent.length() - 20);
		}
		
		textView_recentlySent.setText(recentlySent);
		showRecentlySent();
	}
	
	public void showRecentlySent() {
		// Fades the label in, cancels any pending clear or fade-out, then restarts the 2 s fade
		// timer, so the label stays visible while keys keep arriving.
		UiHelper.fadeInView(textView_recentlySent, UiHelper.ANIMATION_DURATION_DEFAULT, 0);
		clearRecentHandler.removeCallbacks(clearRecentRunnable);
		fadeOutHandler.removeCallbacks(fadeOutRunnable);
		fadeOutHandler.postDelayed(fadeOutRunnable,2000);
	}
	
	public void hideRecentlySent() {
		UiHelper.fadeOutView(textView_recentlySent, UiHelper.ANIMATION_DURATION_SLOW, 0);
		clearRecentHandler.postDelayed(clearRecentRunnable,2000);
	}

	
	public void setTouchListeners() {			
		touch_main.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mousedown = true;
					// Whether this touch scrolls is decided once, from where the finger first
					// lands.
					scrolling = isScroll(event.getX());
					touchArea.onFirstPointerDown();
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mousedown = false;
					scrolling = false;
					touchArea.onAllPointersUp();
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up));
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveEvent(event);
					touchArea.invalidate();
					return true;
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				app.getNetwork().sendCommand(cmd, false);
				return true;
			}
		});
		
		touch_left.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				// A press is sent with keyboardListener as the second sendCommand argument and
				// returns at once; the release falls through and is sent with false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_left.setPressed(true);
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_down));
					cmd.setPriority((byte) 2);
					app.getNetwork().sendCommand(cmd, keyboardListener);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_left.setPressed(false);
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_up));
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				app.getNetwork().sendCommand(cmd, false);
				return true;
			}
		});
		
		touch_right.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {
				Command cmd = new Command();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_right.setPressed(true);
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_down));
					cmd.setPriority((byte) 2);
					app.getNetwork().sendCommand(cmd, keyboardListener);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_right.setPressed(false);
					cmd.setData(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_up));
				} else {
					return true;
				}
				cmd.setPriority((byte) 2);
				app.getNetwork().sendCommand(cmd, false);
				return true;
			}
		});
		
		btn_keyboard.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	toggleKeyboard();
		    }
		});

		// keys typed while the pad has the focus go to the PC as text or key codes
		edit_focus.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// Only ACTION_UP events are echoed, and a unicode char of 0 means the key has no
		    	// printable character. Every event, down included, is passed to keyboardListener,
		    	// whose result decides whether the key is consumed.
		    	if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
		    		addRecentlySent("<Back>");
		    	} else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
		    		addRecentlySent("<Enter>");
		    	} else if (event.getAction() == KeyEvent.ACTION_UP && event.getUnicodeChar() != 0) {
		    		addRecentlySent(String.valueOf((char) event.getUnicodeChar()));
		    	}
		    	return keyboardListener.onKey(v, keyCode, event);
		    }
		});
	}

	
	private void moveEvent(MotionEvent event) {
		List<Point> touchPoints = new ArrayList<Point>();
		// One Point per pointer, with coordinates truncated to whole pixels.
		for (int i = 0; i < event.getPointerCount(); i++) {
			touchPoints.add(new Point((int) event.getX(i), (int) event.getY(i)));
		}
		touchArea.setTouchPoints(touchPoints);
		// A copy, so the imaginary scroll point below is sent but never drawn by TouchArea.
		List<Point> updatePoints = new ArrayList<Point>(touchPoints);
		if (event.getPointerCount() == 1 && scrolling) {
			// one finger in the scroll strip scrolls: add a second imaginary point beside it
			updatePoints.add(new Point(updatePoints.get(0).x - 10, updatePoints.get(0).y));
		}
		// Builds the pointer header followed by the encoded points and overwrites any unsent
		// earlier move.
		values = DataHelper.concatenateByteArrays(CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers),
				FragmentDesktop.getPointerData(updatePoints, getActivity()));
	}
	
	private boolean isScroll(float x) {
		// Compares x, as a percentage of the pad width, against 90. With width 1000, x 950 gives
		// 95 and scrolls, while x 900 gives exactly 90 and does not. The method also sets the
		// scrolling field itself, matching the value the caller assigns.
		int x_percent = (int)(100 * x / touch_main.getWidth());
		if (x_percent > 90) {
			scrolling = true;
			return true;
		} else {
			scrolling = false;
			return false;			
		}
	}
	
	Handler updateHandler = new Handler();
	private Runnable updateValuesTask = new Runnable() { 
        public void run() { 	
        	if (values != null) {                      
		        Command cmd = new Command(values);
	            cmd.setPriority((byte) 0);
	            // The pending data is cleared before the send, so a move stored during the call is
	            // not lost.
	            values = null;                
		        app.getNetwork().sendCommand(cmd, false);
        	}
        	// Removing first keeps at most one scheduled copy of the task.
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
		// Relies on the keyboardVisible flag, which only showKeyboard and hideKeyboard change. If
		// the keyboard is closed some other way, the flag stays true and the next tap hides
		// instead of shows.
		if (!keyboardVisible) {
			showKeyboard();
		} else {
			hideKeyboard();
		}
    }
    
    @SuppressLint("NewApi") private void showKeyboard() {
    	// The home button is disabled while typing. toggleSoftInput flips the current state, so
    	// the flag must be correct for this to open the keyboard.
    	actionBar.setHomeButtonEnabled(false);
	    InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (m != null) {
		    edit_focus.requestFocus();
		    m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    keyboardVisible = true;
    }
    
    @SuppressLint("NewApi") private void hideKeyboard() {
    	// Restores the home button and closes the keyboard through the window token of the focus
    	// field.
    	actionBar.setHomeButtonEnabled(true);
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
    	keyboardVisible = false;
    }
}
