/*
 * Shows the connection-error dialog: the back button closes it only when the starting intent
 * allows it, and the help button opens the main screen on navigation item 3 and closes the dialog.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogConnectError extends Activity{
	
	boolean finish = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_error);
        Intent intent = this.getIntent(); 
        if (intent != null){
        	// A missing "finish" extra counts as true, so the back button does nothing only when
        	// the caller passed false.
        	finish = intent.getBooleanExtra("finish", true);
        }
    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_dialog_back)) {
         	if (finish == true){
         		finish();
         	}
        } else if (v == findViewById(R.id.btn_dialog_help)) {
        	Intent myIntent = new Intent(DialogConnectError.this, MainActivity.class);
        	myIntent.putExtra("navigationItemIndex", 3);
            myIntent.addFlags(myIntent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }
}
