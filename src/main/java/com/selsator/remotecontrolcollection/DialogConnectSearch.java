/*
 * Shows the connection-search dialog, where only the cancel button is handled; it closes the
 * dialog, and clicks on other views do nothing.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DialogConnectSearch extends Activity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_search);
    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_dialog_cancel)) {
         	finish();
        }
    }
}
