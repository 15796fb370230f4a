/*
 * Turns touches on one image into one-byte vertical positions and sends them over the app's shared
 * network object. Finger down and up are sent at once with codes 13 and 14. A move only stores its
 * packet in values, and a Handler task sends and clears that packet on each tick, so several moves
 * between ticks collapse into the latest one. onResume reads the screen size and starts the tick
 * loop, and onPause stops it.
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

/**
 * Holds per-instance touch state; values and mousedown are written by the touch listener, and
 * values is consumed by updateValuesTask.
 */
public class RemoteCustomFragment extends Fragment {

    private android.app.ActionBar actionBar;
    private View myFragmentView;
    ImageView touch_main;
    GlobalClass global;
    int display_width;
    int display_height;
    /**
     * Latest move packet not yet sent; null means nothing is pending for the next tick.
     */
    byte[] values;
    Boolean mousedown = false;
    int refreshinterval = 20;	//Update Rate in ms
    // Handler that periodically sends the latest touch position
    Handler updateHandler = new Handler();
    // Sends pending values and reschedules itself every refreshinterval ms
    private Runnable updateValuesTask = new Runnable() {
        public void run() {
            if (values != null){
                Command cmd = new Command(values);
                // Position packets go out at priority 0, below the priority 2 used for button
                // presses.
                cmd.setPriority((byte) 0);
                global.network.sendCommand(cmd, false);
            }
            // Cleared after every tick so a finger that stops moving does not resend the same
            // position.
            values = null;

            // Dropping queued runs before posting keeps exactly one pending run, so a
            // startUpdating call during the loop cannot double the send rate.
            updateHandler.removeCallbacks(updateValuesTask);
            // Schedule the next update
            updateHandler.postDelayed(updateValuesTask, refreshinterval);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.remote_custom, container, false);

        // load remote settings
        getActivity().setTitle(R.string.remote_shortcuts);
        global = (GlobalClass) getActivity().getApplicationContext();
        global.network.setCurrentRemote((byte) 25);

        touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);

        // Touches can arrive before onResume, but moves are only sent once the loop has been
        // started.
        setTouchListeners();
        setupActionBar();

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before touches are scaled, because getScreenPosition divides by display_width.
        setScreenDimensions();

        if(DataHelper.getSetting("pref_low_traffic", false, global)){
            refreshinterval = 50;
        }

        // The first tick comes after 50 ms; later ticks use refreshinterval, which may have just
        // been raised to 50.
        startUpdating(50);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the loop stops; a pending values packet survives and is sent on the first tick
        // after the next resume.
        stopUpdating();
    }

    /**
     * Each branch compares the clicked view by identity with a fresh lookup; views that match no
     * number button return without sending anything.
     */
    public void onClick(View view){
        Command cmd = new Command();
        if (view == getView().findViewById(R.id.btn_number_1)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_2)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_3)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_4)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_5)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_6)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_7)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_8)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_9)) {
            cmd.setData(new byte[] {});
        } else if (view == getView().findViewById(R.id.btn_number_0)) {
            cmd.setData(new byte[] {});
        } else {
            return;
        }
        cmd.setPriority((byte) 2);
        global.network.sendCommandWithFeedback(cmd);
    }

    public void setupActionBar() {
        // A missing action bar throws here and is ignored, so the fragment still works without
        // one.
        try{
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }
    }

    public void setTouchListeners(){
        touch_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every packet is cmd_command, cmd_custom, an action code (13 down, 14 up, 12
                // move) and the scaled position.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    mousedown = true;
                    Command cmd = new Command(new byte[] { Commands.cmd_command, Commands.cmd_custom, 13, getScreenPosition(event.getY(0)) });
                    cmd.setPriority((byte) 0);
                    global.network.sendCommand(cmd, false);
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    Command cmd = new Command(new byte[] { Commands.cmd_command, Commands.cmd_custom, 14, getScreenPosition(event.getY(0)) });
                    cmd.setPriority((byte) 0);
                    global.network.sendCommand(cmd, false);
                    mousedown = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE){
                    // Moves are only buffered; updateValuesTask does the sending.
                    moveEvent(event);
                }
                // Consuming every event keeps later move and up events coming to this listener.
                return true;
            }
        });
    }

    private void moveEvent(MotionEvent event){
        values =  new byte[] { Commands.cmd_command, Commands.cmd_custom, 12, getScreenPosition(event.getY(0)) };
    }

    private byte getScreenPosition(float position){
        // Scales a coordinate so that display_width maps to 255; with display_width 1920 and y
        // 960, 255 × 960 / 1920 = 127.5, which truncates to 127, and results from 128 to 255 keep
        // their bit pattern but read as negative Java bytes.
        return (byte) ((255.0F * position) / display_width);
    }

    private void setScreenDimensions(){
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        // The longer side is always stored as the width, so the scale factor does not change with
        // orientation.
        if (display.widthPixels > display.heightPixels){
            display_height = display.heightPixels;
            display_width = display.widthPixels;
        } else {
            display_width = display.heightPixels;
            display_height = display.widthPixels;
        }
    }

    /**
     * delay applies only to the first run; the task reschedules itself with refreshinterval after
     * that.
     */
    public void startUpdating(int delay) {
        try{
            updateHandler.removeCallbacks(updateValuesTask);
            updateHandler.postDelayed(updateValuesTask, delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void stopUpdating(){
        try {
            updateHandler.removeCallbacks(updateValuesTask);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
}
