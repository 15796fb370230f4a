/*
 * Takes voice input and forwards it to the remote side. On creation it checks that some activity
 * can handle speech recognition, then starts the recognizer. The returned matches fill the list
 * and go to global.readVoiceInput, which reports whether a command was found. Tapping a list
 * entry, or the text button, sends the text as a keyboard command followed by an Enter command
 * through the shared global.network at priority 2, then closes the dialog. The command button
 * passes the stored matches to readVoiceInput again.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class DialogSpeech extends Activity{ 
	
    private ListView mList;
    private ImageButton btn_send_cmd, btn_send_txt;
    private LinearLayout layout_choose;
    /**
     * Holds the recognizer matches and is set only in onActivityResult when readVoiceInput
     * reported a command; the command and text buttons read it.
     */
    private ArrayList<String> result;

    /**
     * Passed to startActivityForResult and checked in onActivityResult to pick out the
     * recognizer's reply.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;

    GlobalClass global;

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotes_speech);
        global = (GlobalClass) getApplicationContext();
        
        btn_send_cmd = (ImageButton) findViewById(R.id.btn_voice_cmd);
        btn_send_txt = (ImageButton) findViewById(R.id.btn_voice_txt);
        layout_choose = (LinearLayout) findViewById(R.id.voice_layout_choose);
        // The command/text choice stays hidden until a recognition result with a detected command
        // arrives.
        layout_choose.setVisibility(View.GONE);
        mList = (ListView) findViewById(R.id.voice_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, 
        	        View view, int position, long id) {
        		// The tapped row is a TextView from simple_list_item_1, so its text is the chosen
        		// match.
        		Command cmd= new Command("[cmd_keyboard]" + ((TextView) view).getText().toString());
        		cmd.setPriority((byte) 2);
        		global.network.sendCommand(cmd, true);
        		Command cmd_enter= new Command("[cmd_keyboard]<Enter>");
        		cmd_enter.setPriority((byte) 2);
        		global.network.sendCommand(cmd_enter, true);
        		finish();
        	 }
        });
        
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // An empty query means no installed activity handles speech recognition; the user gets a
        // toast and the dialog is asked to finish.
        if (activities.size() == 0) {
        	UiHelper.showToast(getString(R.string.speech_na), DialogSpeech.this);
        	finish();
        }

        startVoiceRecognitionActivity();
    
    }

    public void onClick(View v) {
        if (v == findViewById(R.id.btn_voice_start)) {
        	startVoiceRecognitionActivity();
        } else if (v == findViewById(R.id.btn_voice_cmd)) {
        	global.readVoiceInput(result, true);
        } else if (v == findViewById(R.id.btn_voice_txt)) {
			// Sends only the first match, which the recognizer ranks as most likely, as typed
			// text, then an Enter.
			Command cmd= new Command("[cmd_keyboard]" + result.get(0));
    		cmd.setPriority((byte) 2);
    		global.network.sendCommand(cmd, true);
    		Command cmd_enter= new Command("[cmd_keyboard]<Enter>");
    		cmd_enter.setPriority((byte) 2);
    		global.network.sendCommand(cmd_enter, true);
			UiHelper.showToast(result.get(0), DialogSpeech.this);
			finish();
        }
    }

    private void startVoiceRecognitionActivity() {
    	try {
    	// Fire an intent to start the speech recognition activity.
    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Remote Voice Input");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    	} catch (Exception e) { 
    		UiHelper.showToast(getString(R.string.speech_na), DialogSpeech.this);
    		finish();
    	}
    }

    // Get the results and populate the list
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Fill the list view with the strings the recognizer thought it could have heard
            ArrayList<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            
            mList.setAdapter(new ArrayAdapter(this,
                    android.R.layout.simple_list_item_1, matches));
            Boolean command_detected = false;
            // readVoiceInput gets the full match list with true as its second argument, and its
            // boolean result decides whether the list gives way to the choice buttons.
            command_detected = global.readVoiceInput(matches, true);
            if (command_detected == true){
            	finish();
            }
            if (command_detected == true){
            	mList.setVisibility(View.GONE);
            	result = matches;
            	layout_choose.setVisibility(View.VISIBLE);
            } else {
            	layout_choose.setVisibility(View.GONE);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
