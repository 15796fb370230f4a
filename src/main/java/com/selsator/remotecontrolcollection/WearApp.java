/*
 * Application-wide hub for the watch side: it loads the remote list once, then sends most requests
 * through whichever MainActivity was last handed to setContextActivity. Switching remotes looks up
 * the neighbour of the activity's current remote and posts the change onto the UI thread. Outgoing
 * bytes, including speech text framed as a wear command, reach the activity only while it reports
 * a connection. It also raises and cancels one local-only notification whose wearable action
 * offers voice input with preset replies. setContextActivity must run first, since most methods
 * dereference the stored activity.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.selsator.remotecontrolcollection.Remote.Remote;
import com.selsator.remotecontrolcollection.Remote.Remotes;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class WearApp extends MultiDexApplication {

    public static final String TAG = "rcc_wear";
    public static final String MESSAGE_APP_CLOSING = "<app closing>";
    public static final String MESSAGE_SET_SERVER_NAME = "<server name>";
    public static final String MESSAGE_SHOW_NOTIFICATION = "<show notification>";

    public static final int WEAR_NOTIFICATION_ID = 0;
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * Guards initialize so the remote list is loaded only once for this application object, even
     * if several activities register in turn.
     */
    private boolean isInitialized = false;

    /**
     * Last activity passed to setContextActivity; it stays null until then, and the methods that
     * use it throw before that.
     */
    private MainActivity contextActivity;
    private Remotes remotes;

    public void initialize() {
        Log.d(TAG, "Initializing wear app");

        remotes = new Remotes();
        remotes.loadRemotes(this);

        isInitialized = true;
    }

    public void showRemote(final Remote remote) {
        try {
            // The switch is posted through runOnUiThread so it also works when called from a
            // background thread; if the activity is still null, the exception is caught below and
            // only logged.
            contextActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contextActivity.showRemote(remote);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to show remote");
            e.printStackTrace();
        }
    }

    public void showPreviousRemote() {
        // The neighbour is chosen relative to the remote the activity shows right now, so repeated
        // calls step one remote at a time.
        Remote previousRemote = remotes.getPreviousRemote(contextActivity.getCurrentRemote());
        showRemote(previousRemote);
    }

    public void showNextRemote() {
        Remote nextRemote = remotes.getNextRemote(contextActivity.getCurrentRemote());
        showRemote(nextRemote);
    }

    public void sendData(byte[] data) {
        try {
            // When not connected the bytes are dropped with only a debug log; nothing is queued or
            // retried.
            if (isConnected()) {
                contextActivity.sendData(data);
            } else {
                Log.d(TAG, "App is not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to send data");
            e.printStackTrace();
        }
    }

    public void sendSpeechInput(String speech) {
        // The speech command header is built as usual, then its first byte is overwritten with the
        // wear command marker, so the sent array is the marker, the speech identifiers and then
        // the UTF-8 text.
        byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_speech, CommandsV3.cmd_speech_text);
        command[0] = CommandsV3.cmd_wear_command;
        sendData(DataHelper.concatenateByteArrays(command, DataHelper.encodeUTF8(speech)));
        // The activity is closed right after the send attempt, whether or not a connection
        // existed.
        contextActivity.finish();
    }

    public boolean isConnected() {
        return contextActivity.isConnected();
    }

    // show notification on wear
    public void showWearNotification() {
        try {
            String replyLabel = getResources().getString(R.string.notification_speech_title);
            String[] replyChoices = getResources().getStringArray(R.array.reply_choices);

            // The spoken or chosen reply is stored under EXTRA_VOICE_REPLY, so code reading the
            // result must use that key; the preset choices come from the reply_choices array.
            RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                    .setLabel(replyLabel)
                    .setChoices(replyChoices)
                    .build();

            // Tapping the notification body opens MainActivity with a launcher-style main action.
            Intent intent = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN);
            PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP delivers the reply to a running MainActivity instead of
            // stacking a new one, and FLAG_UPDATE_CURRENT refreshes the pending intent's extras
            // whenever it is created again.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.action_speech_input,
                    getString(R.string.notification_speech_title), mainActivityPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();

            Notification notification = new NotificationCompat.Builder(contextActivity)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.notification_main_title))
                    .setContentText(getString(R.string.notification_main_desc))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(viewPendingIntent)
                    .extend(new NotificationCompat.WearableExtender().addAction(action))
                    .build();

            // FLAG_LOCAL_ONLY keeps the notification on this device instead of bridging it to
            // others, and the priority is raised to max after building, overriding the HIGH set on
            // the builder.
            notification.flags = notification.flags | Notification.FLAG_LOCAL_ONLY;
            notification.priority = Notification.PRIORITY_MAX;

            // Get an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextActivity);

            // Issue the notification with the notification manager.
            notificationManager.notify(WEAR_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideWearNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextActivity);
            // Cancels by the same fixed id that showWearNotification uses, so only that one
            // notification is removed.
            notificationManager.cancel(WEAR_NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Activity getContextActivity() {
        return contextActivity;
    }

    /**
     * The first registration triggers the one-time load of the remotes; later calls only swap the
     * activity reference.
     */
    public void setContextActivity(MainActivity contextActivity) {
        this.contextActivity = contextActivity;
        if (!isInitialized) {
            initialize();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public Remotes getRemotes() {
        return remotes;
    }
}
