/*
 * Lets the user add a server by name and IP, lists the stored servers, and scans the network to
 * prefill the form. updateInfo rebuilds the list from global.servers and, while autoSearch is
 * still true, starts a silent scan. Adding a server by hand turns autoSearch off, so later
 * refreshes stop scanning. A scan's reply arrives on a Handler that fills the form. A manual scan
 * also schedules a check three seconds later that hides the search dialog and shows an error
 * unless serverFound has been set by then.
 */
package com.selsator.remotecontrolcollection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerFragment extends Fragment{

	GlobalClass global;
	private View myFragmentView;
	ServerListAdapter serverListAdapter;
	
	Handler handler = new Handler();
	TextView textServerIp, textServerName;
	LinearLayout layoutAddServer;
	/**
	 * Cleared for good once the user adds a server by hand.
	 */
	Boolean autoSearch = true;
	/**
	 * Shared between the scan reply handler and the delayed check posted by autoHideDialog; reset
	 * at the start of each scan.
	 */
	Boolean serverFound = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.server,container,false);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		global = (GlobalClass) getActivity().getApplicationContext();
		
		textServerIp = (TextView) myFragmentView.findViewById(R.id.new_server_ip);
		textServerName = (TextView) myFragmentView.findViewById(R.id.new_server_name);
		layoutAddServer = (LinearLayout) myFragmentView.findViewById(R.id.layout_add_server);
		
		updateInfo();
		
		return myFragmentView;
	}
	
	public void onClick(View v) {
		
    	if (v == getView().findViewById(R.id.btn_add)) {
    		// Set before updateInfo below, so the refresh after adding does not start another
    		// scan.
    		autoSearch = false;
    		String server_name;
    		String server_ip;
    		
    		// get the entered server information
    		try {
    			server_name = textServerName.getText().toString();
        		server_ip = textServerIp.getText().toString();
    		} catch (Exception ex) {
    			Log.d(global.TAG,ex.toString());
    			// On failure both values fall back to empty strings, which then go through the
    			// same validation as typed input.
    			server_name = "";
        		server_ip = "";
    		}
    		
    		if (NetworkHelper.isValidServerName(server_name) && NetworkHelper.isValidServerIp(server_ip)) {
    			// add the server to the database
        		global.addServer(server_ip,server_name);
        		
        		// reset the text fields
        		textServerIp.setText("");
        		textServerName.setText("");
        		
        		// update the server list
        		updateInfo();

                // build confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The placeholder SERVERNAME in the string resource is replaced with the name just
                // entered.
                String message = getString(R.string.server_connect_description).replace("SERVERNAME", server_name);
                builder.setMessage(message)
                       .setTitle(R.string.server_connect_title);
                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        // Connects to the last index of global.servers, taken to be the server
                        // added just above.
                        global.connectServer(global.servers.size() - 1);
                   }
                });
                builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
                });
                AlertDialog dialog = builder.create();
                dialog.show();          		
    		} else {
    			// data invalid dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.server_invalid_description)
                       .setTitle(R.string.server_invalid_title);
                AlertDialog dialog = builder.create();
                dialog.show();     
    		}
    	} else if (v == getView().findViewById(R.id.btn_scan)) {
    		searchServer(true);
    	}
    	
    }
	
	public void updateInfo() {
		Log.d(getTag(),"updating server info");
		
		// Each server becomes a map with keys "ip" and "title", the shape ServerListAdapter is
		// given; an empty server list yields an empty adapter.
		ArrayList<HashMap<String, String>> serverArray = new ArrayList<HashMap<String, String>>();
    	
		for (int i = 0; i < global.servers.size(); i++) {
    		HashMap<String, String> serverMap = new HashMap<String, String>();
    		serverMap.put("ip", global.servers.get(i).ip);
    		serverMap.put("title", global.servers.get(i).name);
    		
    		serverArray.add(serverMap);
    	}
		
		serverListAdapter = new ServerListAdapter(getActivity(), serverArray);
		
		ListView listViewServers = (ListView) myFragmentView.findViewById(R.id.listview_servers);
		listViewServers.setAdapter(serverListAdapter);
		
		// Item clicks only log the tapped view's id.
		listViewServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Log.d(global.TAG,"Item click: " + v.getId());
		      }
        });
		
		if (autoSearch) searchServer(false);
		
	}
	
	public void searchServer(Boolean showError) {
		serverFound = false;
		// Created without a Looper argument, so it handles messages on the thread that called
		// searchServer. The reply's "cmd" bytes are decoded as UTF-8 for the name, and "ip" is
		// read as a string. Success needs only one of the two to be valid, and each valid value is
		// written into its form field.
		Handler callbackHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
				Boolean success = false;
				try {
					global.hideConnectSearch(getActivity());
					
					Bundle data = msg.getData();
					
					byte[] cmd = data.getByteArray("cmd");
					String name = DataHelper.decodeUTF8(cmd);
					String ip = data.getString("ip");
					
					if (NetworkHelper.isValidServerName(name)) {
						// server name: valid
						textServerName.setText(name);
						success = true;
					}
					if (NetworkHelper.isValidServerIp(ip)) {
						// server ip: valid
						textServerIp.setText(ip);
						success = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					success = false;
				}
				
				if (!success && showError) {
					global.showConnectError();
				}
				
				// Read by autoHideDialog's delayed check to decide whether to show the error after
				// 3 seconds; a failed reply has shown it just above, so it is not shown twice.
				serverFound = success || showError;
			}
		};
		global.scanNetwork(showError, getActivity(), callbackHandler);
		// Only a manual scan schedules the three-second check. For example, a manual scan with no
		// reply leaves serverFound false, so after 3000 ms the dialog is hidden and the error is
		// shown.
		if (showError) autoHideDialog();
	}
	
	public void autoHideDialog() {
		Runnable hideDelayedRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					global.hideConnectSearch(getActivity());
					// Any exception raised by the hide or error call is dropped silently.
					if (!serverFound) global.showConnectError();
				} catch (Exception ex) {
				}
			}
		};
		new Handler().postDelayed(hideDelayedRunnable, 3000);
	}
	
	public void highlightAddServer() {
		// Draws attention to the add-server form through UiHelper.pulseView.
		UiHelper.pulseView(layoutAddServer, 2);
	}
	
}
