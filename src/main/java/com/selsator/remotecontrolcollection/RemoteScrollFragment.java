/*
 * Drives a scroll remote. Touches on the main image send mouse down and up commands at once. Move
 * events only overwrite a pending byte array, and a Handler loop sends that array at most once per
 * refresh interval, so only the newest position in each interval goes out. Views passed to onClick
 * send "[cmd_scroll]" text commands at priority 2. onResume measures the screen, picks the
 * interval from a setting and starts the loop; onPause stops it.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class RemoteScrollFragment extends Fragment {
	
	private View myFragmentView;
	
	GlobalClass global;
	Boolean mousedown = false;
	/**
	 * Milliseconds between sends of pending move data. onResume resets it to 50 when
	 * pref_low_traffic is on, otherwise to 20.
	 */
	int refreshinterval = 20;
	/**
	 * Holds the longer screen side, whatever the orientation. getScreenPosition divides both x and
	 * y by it.
	 */
	int display_width;
	int display_height;

	private ActionBar actionBar;
		
	/**
	 * Latest move command waiting for the update task; null means nothing is pending. Each move
	 * replaces it, so positions from earlier in the same interval are dropped.
	 */
	byte values[];
	
	ImageView touch_main;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.remote_scroll, container, false);

        getActivity().setTitle(R.string.remote_scroll);
        global = (GlobalClass) getActivity().getApplicationContext();
        global.network.setCurrentRemote(Commands.cmd_scroll);

        touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);

        setTouchListeners();
        setupActionBar();
        
        return myFragmentView;
    }
    
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenDimensions();
        if (DataHelper.getSetting("pref_low_traffic", false, global)) {
        	refreshinterval = 50;
        } else {
        	refreshinterval = 20;
        }
        // The first tick runs after 50 ms, and every tick after that reschedules itself with
        // refreshinterval.
        startUpdating(50);
    } 
    
    public void onPause() {
    	super.onPause();
    	stopUpdating();
    }
	
	/**
	 * Views that match none of the button ids send nothing. Each comparison is by identity against
	 * a fresh findViewById lookup.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.btn_scroll_zoom_out)) {
			sendScrollCommand("zoomout");
        } else if (v == getView().findViewById(R.id.btn_scroll_zoom_in)) {
        	sendScrollCommand("zoomin");
        } else if (v == getView().findViewById(R.id.btn_scroll_back)) {
        	sendScrollCommand("back");
        } else if (v == getView().findViewById(R.id.btn_scroll_forward)) {
        	sendScrollCommand("forward");
        } else if (v == getView().findViewById(R.id.btn_scroll_up)) {
        	sendScrollCommand("pageup");
        } else if (v == getView().findViewById(R.id.btn_scroll_down)) {
        	sendScrollCommand("pagedown");
        } else if (v == getView().findViewById(R.id.btn_scroll_cancel)) {
        	sendScrollCommand("cancel");
        } else if (v == getView().findViewById(R.id.btn_scroll_refresh)) {
        	sendScrollCommand("refresh");
        }  else if (v == getView().findViewById(R.id.btn_scroll_fullscreen_exit)) {
        	sendScrollCommand("fullexit");
        }  else if (v == getView().findViewById(R.id.btn_scroll_fullscreen)) {
        	sendScrollCommand("fullscreen");
        }
	}
	
	public void setupActionBar(){
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);			
		} catch (Exception ex) {
		}
		
	}
	
	public void setTouchListeners() {	
		touch_main.setOnTouchListener(new View.OnTouchListener(){		
			public boolean onTouch(View v, MotionEvent event) {

				// Down and up go out immediately as five bytes: header, mouse, action, then x and
				// y each scaled to one byte.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mousedown = true;
					Command cmd = new Command(new byte[]{Commands.cmd_command, Commands.cmd_mouse, Commands.cmd_mouse_down, getScreenPosition(event.getX(0)),getScreenPosition(event.getY(0))});
		            cmd.setPriority((byte) 0);
					global.network.sendCommand(cmd, false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mousedown = false;	
					Command cmd = new Command(new byte[]{Commands.cmd_command, Commands.cmd_mouse, Commands.cmd_mouse_up, getScreenPosition(event.getX(0)),getScreenPosition(event.getY(0))});
		            cmd.setPriority((byte) 0);
					global.network.sendCommand(cmd, false);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveEvent(event);
				}
				return true;
			}
		});
	}

	
	private void moveEvent(MotionEvent event) {
		// A scroll carries only the vertical position; its x slot is fixed at 0.
		values = new byte[]{Commands.cmd_command, Commands.cmd_mouse, Commands.cmd_mouse_scroll, 
				(byte) 0x00, getScreenPosition(event.getY(0))};
	}
	
	public void sendScrollCommand(String text) {
		Command cmd = new Command("[cmd_scroll]" + text);
        cmd.setPriority((byte) 2);
        global.network.sendCommand(cmd, false);
	}
	
	private byte getScreenPosition(float distance) {
        // Scales a pixel distance by the longer screen side. With display_width 1920 and y 960:
        // 255*960/1920 = 127.5, truncated to 127. Results above 127 wrap to negative Java bytes,
        // but the bit pattern is unchanged: 200 becomes -56, which is 0xC8.
        return (byte)(255 * distance / display_width);
	}
	
	private void setScreenDimensions() {
        DisplayMetrics display_metrics_phone = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics_phone);
        // Stores the sides in landscape order. A portrait 1080x1920 screen gives display_width
        // 1920 and display_height 1080.
        if (display_metrics_phone.widthPixels > display_metrics_phone.heightPixels) {
        	display_height = display_metrics_phone.heightPixels;
        	display_width = display_metrics_phone.widthPixels;
        } else {
        	display_height = display_metrics_phone.widthPixels;
        	display_width = display_metrics_phone.heightPixels;
        }
	}
	
	Handler updateHandler = new Handler();
	private Runnable updateValuesTask = new Runnable() { 
        public void run() { 
        	// Sends the pending move once, then clears it so an idle finger does not resend the
        	// same position.
        	if (values != null) {
		        Command cmd = new Command(values);
	            cmd.setPriority((byte) 0);
		        global.network.sendCommand(cmd, false);
        	}
        	values = null;
        	// Removing any queued copy before posting keeps at most one instance of the task
        	// scheduled.
        	updateHandler.removeCallbacks(updateValuesTask);
        	updateHandler.postDelayed(updateValuesTask, refreshinterval);
        } 
    };
    
    public void startUpdating(int delay) {
    	 try {
    		 // Clearing first means repeated onResume calls restart the single loop rather than
    		 // starting a second one.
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
}
