/*
 * Shows the connection-success dialog; its OK button opens the remotes screen and closes the
 * dialog.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogConnectSuccess extends Activity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_success);
    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_dialog_ok)) {
        	Intent myIntent = new Intent(DialogConnectSuccess.this, RemotesActivity.class);
        	// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(myIntent);
         	finish();
        }
    }
}
