/*
 * Sends keyboard-shortcut style commands. onCreateView registers remote code 25 as the current
 * remote with the network. onClick maps the clicked view to a "[cmd_short]" text command at
 * priority 2, and sends it with true as the second sendCommand argument, where the scroll remote
 * passes false.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.Command;

public class RemoteShortcutsFragment extends Fragment {
	
	private View myFragmentView;
	
	private ActionBar actionBar;
	GlobalClass global;
	private AdView adView;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.remote_shortcuts, container, false);

        getActivity().setTitle(R.string.remote_shortcuts);
        global = (GlobalClass) getActivity().getApplicationContext();
        global.network.setCurrentRemote((byte) 25);
              
        setupActionBar();

        return myFragmentView;
    }
	

	
	/**
	 * The command is built before the view is matched; a view matching no shortcut id returns
	 * early, and the command is dropped unsent.
	 */
	public void onClick(View view) {
		Command cmd = new Command();
		cmd.setPriority((byte) 2);
		if (view == getView().findViewById(R.id.shortcut_desktop)) {
			cmd.setData("[cmd_short]desktop");
		} else if (view == getView().findViewById(R.id.shortcut_close)) {
			cmd.setData("[cmd_short]close");
		} else if (view == getView().findViewById(R.id.shortcut_copy)) {
			cmd.setData("[cmd_short]copy");
		} else if (view == getView().findViewById(R.id.shortcut_paste)) {
			cmd.setData("[cmd_short]paste");
		} else if (view == getView().findViewById(R.id.shortcut_select_all)) {
			cmd.setData("[cmd_short]selectall");
		} else if (view == getView().findViewById(R.id.shortcut_undo)) {
			cmd.setData("[cmd_short]undo");
		} else if (view == getView().findViewById(R.id.shortcut_standby)) {
			cmd.setData("[cmd_short]standby");
		} else if (view == getView().findViewById(R.id.shortcut_shutdown)) {
			cmd.setData("[cmd_short]shutdown");
		} else { 
			return;
		}
		global.network.sendCommand(cmd, true);
	}
	
	public void setupActionBar(){
		// Any exception, such as a null action bar, is swallowed, so the fragment still works
		// without the up arrow.
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);			
		} catch (Exception ex) {
		}
	}  
}
