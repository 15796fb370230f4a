/*
 * Shows the rating dialog, where a number counts up from 0 to the "count" extra over about three
 * seconds; the rate button sets the "rate_dialog" preference to true, opens the
 * R.string.url_update link and closes the dialog.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;

public class DialogRate extends Activity{
	
	private TextView countText;
	private int countInterval, countCurrent, count;
	private Handler countAnimationHandler;
	private int countDelay = 20;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        Intent intent = this.getIntent(); 
        
        // set default count
        countText = (TextView) findViewById(R.id.rate_count);
        countText.setText(String.valueOf(0));
        
        // set count
        count = intent.getIntExtra("count", 1);
        countCurrent = 0;
        // 3000 / countDelay gives 150 ticks of 20 ms, so a count of 1500 adds 10 per tick; a count
        // below 150 gives a step of 0, and only the random part moves the number.
        countInterval = count / (3000 / countDelay);
        
        // count animation
        countAnimationHandler = new Handler();
        Runnable mUpdate = new Runnable() {
           public void run() {
               // Adds the step plus a random 0 to 9 and clamps the sum to count, so the last
               // number shown is exactly count and the reposting then stops.
               countCurrent = countCurrent + countInterval + (int)(Math.random() * 10);
               if (countCurrent > count){
            	   countCurrent = count;
               }
               countText.setText(String.valueOf(countCurrent));
               countText.invalidate();
               if ((countCurrent < count)) {
            	   countAnimationHandler.postDelayed(this, countDelay);
               }
           }
        };
        countAnimationHandler.postDelayed(mUpdate, countDelay);

    }
	
	public void onClick(View v) {
        if (v == findViewById(R.id.btn_rate)) {
         	DataHelper.setPreference("rate_dialog", true, (Application)getApplicationContext());
         	Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(getString(R.string.url_update)));
            startActivity(intent);
            finish();
        }
    }
	
}
