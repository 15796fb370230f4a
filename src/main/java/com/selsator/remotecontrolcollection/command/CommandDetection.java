/*
 * Turns a speech recognizer's transcript into a command and sends it over the app's network.
 * Identifier word lists are loaded once from comma-separated string resources at construction.
 * Each transcript is then lowercased, split into words and matched against those lists on a
 * background thread. Media words are tried before volume words; a match yields a fixed media byte
 * command that is sent only if the media remote is unlocked, and unmatched speech is sent as
 * keyboard text. Matching is by whole, exact words, so identifiers in the resources must be
 * lowercase single words without surrounding spaces.
 */
package com.selsator.remotecontrolcollection.command;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandDetection {

    public static final String TAG = "rcc_CommandDetection";

    MobileApp app;

    /**
     * Each list holds exact words to match. initializeDetection replaces these initial empty
     * lists, and a resource that fails to split leaves an empty list that never matches.
     */
    List<String> identifiersMedia = new ArrayList<String>();
    List<String> identifiersMediaNext = new ArrayList<String>();
    List<String> identifiersMediaPrevious = new ArrayList<String>();
    List<String> identifiersMediaPause = new ArrayList<String>();
    List<String> identifiersVolume = new ArrayList<String>();
    List<String> identifiersVolumeUp = new ArrayList<String>();
    List<String> identifiersVolumeDown = new ArrayList<String>();
    List<String> identifiersVolumeMute = new ArrayList<String>();

    public CommandDetection(MobileApp app) {
        this.app = app;
        initializeDetection();
    }

    private void initializeDetection() {
        identifiersMedia = seperatedStringToList(app.getString(R.string.speech_identify_media),",");
        identifiersMediaNext = seperatedStringToList(app.getString(R.string.speech_identify_media_next),",");
        identifiersMediaPrevious = seperatedStringToList(app.getString(R.string.speech_identify_media_previous),",");
        identifiersMediaPause = seperatedStringToList(app.getString(R.string.speech_identify_media_pause),",");
        identifiersVolume = seperatedStringToList(app.getString(R.string.speech_identify_volume),",");
        identifiersVolumeUp = seperatedStringToList(app.getString(R.string.speech_identify_volume_up),",");
        identifiersVolumeDown = seperatedStringToList(app.getString(R.string.speech_identify_volume_down),",");
        identifiersVolumeMute = seperatedStringToList(app.getString(R.string.speech_identify_volume_mute),",");
    }

    /**
     * Returns at once, and the caller never waits for parsing or sending. Null or empty input is
     * dropped without starting a thread.
     */
    public void processSpeechResult(final List<String> speechResults) {
        if (speechResults == null || speechResults.size() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                processSpeechResultThread(speechResults);
            }
        }.start();
    }

    private void processSpeechResultThread(List<String> speechResults) {
        try {
            //Sanitize input
            String speechResult = speechResults.get(0).toLowerCase();
            boolean recognizedCommand = false;
            Log.d(TAG, "Processing speech result: " + speechResult);

            // Only the first candidate from the recognizer is used. Splitting on a single space
            // turns a double space into an empty word that matches nothing; for example, "next
            // song" becomes [next, song].
            List<String> words = seperatedStringToList(speechResult, " ");
            Command commandResult = new Command();

            // Media identifiers win over volume ones, so a phrase holding both goes to
            // parseMediaCommand. That method falls back to the volume sub-words when no next,
            // previous or pause word is present.
            if (listContainsItemFrom(words,identifiersMedia)) {
                commandResult = parseMediaCommand(words);
                recognizedCommand = true;
            } else if (listContainsItemFrom(words,identifiersVolume)) {
                commandResult = parseVolumeCommand(words);
                recognizedCommand = true;
            } else {
                Log.d(TAG, "No command detected");
                //send the recognized text as keyboard input
                byte[] header = CommandsV3.buildCommand(CommandsV3.cmd_keyboard,CommandsV3.cmd_keyboard_string);
                byte[] data = DataHelper.encodeUTF8(speechResult);
                commandResult = new Command(header, data);
            }

            // When the remote is locked, a recognized command is not given data, so it is not
            // sent. Only a Command with a non-empty data array gets priority 2 and reaches the
            // network.
            if (commandResult.getData() != null && commandResult.getData().length > 0) {
                Log.d(TAG, "Command generated");
                commandResult.setPriority((byte) 2);
                app.getNetwork().sendCommand(commandResult);
            }

            // Analytics count a recognized media or volume phrase even when the remote was locked
            // and nothing was sent.
            if (recognizedCommand) {
                app.getAnalytics().onVoiceCommandUsed(speechResult);
            }

        } catch (Exception e) {
            // Any exception thrown while parsing or sending is logged and the transcript is
            // dropped without retry.
            Log.e(TAG, "Unable to process speech result");
            e.printStackTrace();
        }
    }

    private Command parseMediaCommand(List<String> words) {
        Log.d(TAG, "Parsing media command");
        byte[] data = {};
        Command command = new Command();
        // Checks run in the order next, previous, pause, so the first match wins. Pause words map
        // to the cmd_media_play bytes {0x80, 0x14, 0x00}.
        if (listContainsItemFrom(words,identifiersMediaNext)) {
            data = CommandsV2.cmd_media_next;
        } else if (listContainsItemFrom(words,identifiersMediaPrevious)) {
            data = CommandsV2.cmd_media_prev;
        } else if (listContainsItemFrom(words,identifiersMediaPause)) {
            data = CommandsV2.cmd_media_play;
        } else {
            data = parseVolumeCommand(words).getData();
        }
        if (data != null) {
            // Media actions need the media remote to be unlocked; otherwise an unlock is requested
            // and an empty Command is returned.
            if (app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
                command.setData(data);
            } else {
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            }
        }
        return command;
    }

    private Command parseVolumeCommand(List<String> words) {
        Log.d(TAG, "Parsing volume command");
        byte[] data = null;
        Command command = new Command();
        // Up is checked before down and mute. With no match, data stays null and the returned
        // Command is left without data.
        if (listContainsItemFrom(words,identifiersVolumeUp)) {
            data = CommandsV2.cmd_media_volup;
        } else if (listContainsItemFrom(words,identifiersVolumeDown)) {
            data = CommandsV2.cmd_media_voldown;
        } else if (listContainsItemFrom(words,identifiersVolumeMute)) {
            data = CommandsV2.cmd_media_mute;
        }
        if (data != null) {
            if (app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
                command.setData(data);
            } else {
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            }
        }
        return command;
    }

    /**
     * String.split treats the separator as a regular expression and drops trailing empty pieces.
     * Any exception, such as one from a null string, yields an empty list instead.
     */
    private List<String> seperatedStringToList(String string, String seperator) {
        List<String> list = new ArrayList<String>();
        try {
            list = new ArrayList<String>(Arrays.asList(string.split(seperator)));
        } catch (Exception e) {
            //List unable to parse, returning empty list
        }
        return list;
    }

    /**
     * True when any word equals any identifier exactly, case included. An empty identifier list
     * gives false.
     */
    private boolean listContainsItemFrom(List<String> whereList, List<String> fromList) {
        for (String item : fromList) {
            for (String checkItem : whereList) {
                if (checkItem.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

}
