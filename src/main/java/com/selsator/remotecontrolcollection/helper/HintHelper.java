/*
 * Shows tip dialogs, each identified by an integer id, usually once per install. showHint checks a
 * stored "seen" flag for the id, then gets the title and message from getHint, which uses app
 * strings or Firebase Remote Config values. It then posts an AlertDialog to the UI thread of the
 * app's current activity. Pressing the dialog's only button records the hint as seen, except for
 * the Wi-Fi and available-in-RCC hints, and for some ids opens a store action through the app's
 * upgrades object. The seen flags are boolean preferences keyed by the id.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class HintHelper {

    private MobileApp app;

    /**
     * These numbers are part of the preference keys built in hasSeenHint and setHasSeenHint, so
     * renumbering an id would attach stored seen flags to a different hint.
     */
    public static final int HINT_SERVER_UPDATE_REQUIRED = 0;
    public static final int HINT_FIRST_SETUP = 1;
    public static final int HINT_MOUSE_MULTITOUCH = 2;
    public static final int HINT_MEDIA_VOLUME = 3;
    public static final int HINT_PRESENTER_VOLUME = 4;
    public static final int HINT_KEYBOARD_ADVANCED = 5;
    public static final int HINT_FREE_TRIAL = 6;
    public static final int HINT_REMOVE_ADS = 7;
    public static final int HINT_PIRATED = 8;
    public static final int HINT_FEEDBACK = 9;
    public static final int HINT_WIFI = 10;
    public static final int HINT_AVAILABLE_IN_RCC = 11;
    public static final int HINT_VIDEO_FOLLOWUP = 12;
    public static final int HINT_EXPERIENCED_USER = 13;

    public HintHelper(MobileApp app) {
        this.app = app;
    }

    /**
     * Checks the session count before anything else: with minimumSessions 3 and a session count of
     * 2, nothing is shown and the hint is not marked seen.
     */
    public void showHint(int hintId, int minimumSessions) {
        if (app.getSessionCount() >= minimumSessions) {
            showHint(hintId);
        }
    }

    public void showHint(final int id) {
        try {
            if (!hasSeenHint(id)) {
                Log.d("HintHelper", "Showing hint " + id);
                String[] texts = getHint(id);
                final String title = texts[0];
                final String message = texts[1];

                // getHint leaves the message null only for an id with no case. Remote config
                // lookups return a string, so every defined id gets past this check.
                if (message != null) {
                    // AlertDialog must be built and shown on the main thread, and showHint may be
                    // called from another one. Exceptions thrown inside this Runnable happen later
                    // and are not caught by the surrounding try.
                    app.getContextActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(app.getContextActivity());
                            builder.setMessage(message).setTitle(title);

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The seen flag is written only here, so a dialog closed
                                    // without pressing the button will be offered again next time.
                                    if (id != HINT_WIFI && id != HINT_AVAILABLE_IN_RCC) {
                                        // wifi and available in RCC hints can be shown multiple times
                                        setHasSeenHint(id, true);
                                    }
                                    dialog.dismiss();

                                    // do something based on the hint id
                                    switch (id) {
                                        case HINT_FEEDBACK:
                                            app.getUpgrades().showInStore();
                                            break;
                                        case HINT_AVAILABLE_IN_RCC:
                                            app.getUpgrades().getRemoteControlCollection();
                                            break;
                                        case HINT_EXPERIENCED_USER:
                                            app.getUpgrades().showInStore();
                                            break;
                                    }
                                }
                            };

                            builder.setPositiveButton(R.string.hint_close_button, dialogClickListener);
                            builder.create().show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Titles default to the generic hint_title, which the message-only cases (mouse, media,
     * presenter, keyboard) keep. Returns a two-element array of title then message.
     */
    public String[] getHint(int id) {
        String title = app.getString(R.string.hint_title);
        String message = null;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        switch (id) {
            case HINT_SERVER_UPDATE_REQUIRED:
                title = app.getString(R.string.update_server_required);
                message = app.getString(R.string.update_server_required_desc);
                break;
            case HINT_FIRST_SETUP:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FIRST_START_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FIRST_START_DESC);
                break;
            case HINT_MOUSE_MULTITOUCH:
                message = app.getString(R.string.hint_mouse_multitouch);
                break;
            case HINT_MEDIA_VOLUME:
                message = app.getString(R.string.hint_media_volume_buttons);
                break;
            case HINT_PRESENTER_VOLUME:
                message = app.getString(R.string.hint_presenter_volume_buttons);
                break;
            case HINT_KEYBOARD_ADVANCED:
                message = app.getString(R.string.hint_keyboard_advanced);
                break;
            case HINT_REMOVE_ADS:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_REMOVE_ADS_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_REMOVE_ADS_DESC);
                break;
            case HINT_FREE_TRIAL:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FREE_TRIAL_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FREE_TRIAL_DESC);
                break;
            case HINT_PIRATED:
                title = app.getString(R.string.upgrade_untrusted_source);
                message = app.getString(R.string.upgrade_untrusted_source_desc);
                break;
            case HINT_FEEDBACK:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FEEDBACK_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_FEEDBACK_DESC);
                break;
            case HINT_WIFI:
                title = app.getString(R.string.hint_wifi_title);
                message = app.getString(R.string.hint_wifi_desc);
                break;
            case HINT_AVAILABLE_IN_RCC:
                title = app.getString(R.string.hint_available_in_rcc_title);
                message = app.getString(R.string.hint_available_in_rcc_desc);
                break;
            case HINT_VIDEO_FOLLOWUP:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_WATCHED_REWARDED_VIDEO_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_WATCHED_REWARDED_VIDEO_DESC);
                break;
            case HINT_EXPERIENCED_USER:
                title = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_EXPERIENCED_USER_TITLE);
                message = mFirebaseRemoteConfig.getString(FirebaseHelper.CONFIG_HINT_EXPERIENCED_USER_DESC);
                break;
        }

        return new String[]{title, message};
    }

    public boolean hasSeenHint(int hintId) {
        // The key is the prefix plus the decimal id, for example "pref_has_seen_hint9" for
        // HINT_FEEDBACK; a hint never stored reads as false.
        String key = "pref_has_seen_hint" + hintId;
        return DataHelper.getPreference(key, false, app);
    }

    public void setHasSeenHint(int hintId, boolean hasSeen) {
        // Uses the same key scheme as hasSeenHint, so the two stay in step only while both build
        // the key the same way.
        String key = "pref_has_seen_hint" + hintId;
        DataHelper.setPreference(key, hasSeen, app);
    }

}
