/*
 * Shows the upgrade dialog; OK and cancel both return to the main screen with
 * FLAG_ACTIVITY_CLEAR_TOP and close the dialog, and they differ only in the navigation item
 * passed.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogUpgrade extends Activity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_dialog_ok)) {
        	Intent myIntent = new Intent(DialogUpgrade.this, MainActivity.class);
        	// OK passes navigation item 4 and cancel passes 1, both in the "navigationItemIndex"
        	// extra, the same key the error dialogs use with 3.
        	myIntent.putExtra("navigationItemIndex", 4);
            myIntent.addFlags(myIntent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        } else if (v == findViewById(R.id.btn_dialog_cancel)) {
        	Intent myIntent = new Intent(DialogUpgrade.this, MainActivity.class);
         	myIntent.putExtra("navigationItemIndex", 1);
            myIntent.addFlags(myIntent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }
}
