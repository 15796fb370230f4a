/*
 * Receives messages from a connected wearable and republishes those on one path as an app-local
 * broadcast. Messages on any other path go to the base service.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        try {
            // Exact path match; a message on any other path is handed to the superclass.
            if (messageEvent.getPath().equals("/message_path")) {
                // One char per byte (ISO-8859-1), so command bytes such as 0x80 survive the string.
                final String message = new String(messageEvent.getData(), "ISO-8859-1");
                Log.d("rcc", "Message received in app is: " + message);
                // Broadcast the message locally
                Intent messageIntent = new Intent();
                // Receivers must filter for ACTION_SEND and read the text under the key "message".
                messageIntent.setAction(Intent.ACTION_SEND);
                messageIntent.putExtra("message", message);
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            } else {
                super.onMessageReceived(messageEvent);
            }
        } catch (Exception e) {
            Log.e("rcc", "Unable to handle received message");
            e.printStackTrace();
        }
    }


}
