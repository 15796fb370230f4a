/*
 * Shows the network-error dialog with the same dialog_connect_error layout and the same behaviour
 * as the connection-error dialog: back closes it if allowed, and help opens main screen item 3.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogNetworktError extends Activity{
	
	boolean finish = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_error);
        Intent intent = this.getIntent(); 
        if (intent != null){
        	finish = intent.getBooleanExtra("finish", true);
        }
    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_dialog_back)) {
         	if (finish == true){
         		finish();
         	}
        } else if (v == findViewById(R.id.btn_dialog_help)) {
        	Intent myIntent = new Intent(DialogNetworktError.this, MainActivity.class);
        	myIntent.putExtra("navigationItemIndex", 3);
            // With FLAG_ACTIVITY_CLEAR_TOP, a main activity already in the task is reused and the
            // activities above it are removed, instead of a second copy being stacked.
            myIntent.addFlags(myIntent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }
}
