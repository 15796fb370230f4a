/*
 * Builds the app's in-memory state at startup from resources, the device database and stored
 * preferences, and writes part of it back on save. restoreSettings fills the remote catalog, the
 * purchasable upgrades and the saved devices, then bumps the session counter.
 * restoreDelayedSettings chooses a startup hint from the stored version code and reloads the
 * command counters onto the network object. saveSettings writes devices, the current version code
 * and those counters, which are the values the restore methods read on the next launch. All state
 * lives on the shared MobileApp, reached through its getters and setters.
 */
package com.selsator.remotecontrolcollection.helper;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.Devices;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.remote.Remotes;

public class SettingsHelper {

    /**
     * Source of resources and the owner of every object this helper fills or reads.
     */
    MobileApp app;
    /**
     * Created once in the constructor from the activity context that app returns at that moment.
     */
    DatabaseHelper database;

    public static final String PREF_LOW_HARDWARE_PERFORMANCE = "pref_low_hardware_performance";
    public static final String PREF_LOW_SCREEN_QUALITY = "pref_low_screen_quality";
    public static final String PREF_LOW_UPDATE_FREQUENCY = "pref_low_update_frequency";
    public static final String PREF_HAPTIC_FEEDBACK = "pref_haptic_feedback";

    /**
     * Written by saveSettings with the running version code and read back by restoreLastAppVersion
     * to pick a hint.
     */
    public static final String KEY_LAST_APP_VERSION = "last_app_version";
    /**
     * Read and then stored incremented on every restoreSettings call.
     */
    public static final String KEY_SESSION_COUNT = "session_count";
    /**
     * Both counter keys are written by saveSettings and read by restoreStats as longs.
     */
    public static final String KEY_COMMANDS_SENT = "commands_sent";
    public static final String KEY_COMMANDS_RECEIVED = "commands_received";

    public SettingsHelper(MobileApp app) {
        this.app = app;
        database = new DatabaseHelper(app.getContextActivity());
    }

    /**
     * Each call raises the stored session count by one, so calling it twice in one launch counts
     * two sessions.
     */
    public void restoreSettings() {
        Log.d("rcc", "Restoring settings");

        restoreRemotes();
        restoreSavedDevices();

        restoreSessionCount();
    }

    /**
     * Reads app.getHints() and app.getNetwork(), so those objects must exist before this runs.
     */
    public void restoreDelayedSettings() {
        Log.d("rcc", "Restoring delayed settings");

        restoreSavedPreferences();
    }

    /**
     * Builds a new Remotes on each call and replaces the app's list rather than merging into it.
     */
    private void restoreRemotes() {
        Remotes remotes = new Remotes();

        // set up premium upgrades
        Remote premiumRemote = new Remote();
        // The premium and remove-ads entries are registered only as upgrades and are never added
        // to the remote list.
        premiumRemote.setId(Remote.REMOTE_PREMIUM);
        premiumRemote.setName(app.getString(R.string.remote_premium));
        premiumRemote.setDescription(app.getString(R.string.remote_premium_desc));
        premiumRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_premium));
        premiumRemote.setSku("pro");
        premiumRemote.setPremiumRemote(true);
        premiumRemote.setUnlocked(false);
        app.getUpgrades().setPremiumUpgrade(premiumRemote);

        Remote removeAdsRemote = new Remote();
        removeAdsRemote.setId(Remote.REMOTE_REMOVE_ADS);
        removeAdsRemote.setName(app.getString(R.string.remote_remove_ads));
        removeAdsRemote.setDescription(app.getString(R.string.remote_remove_ads_desc));
        removeAdsRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_remove_ads));
        removeAdsRemote.setSku("remove_ads");
        removeAdsRemote.setPremiumRemote(true);
        removeAdsRemote.setUnlocked(false);
        app.getUpgrades().setRemoveAdsUpgrade(removeAdsRemote);

        // add remotes
        Remote mouseRemote = new Remote();
        mouseRemote.setId(Remote.REMOTE_MOUSE);
        mouseRemote.setName(app.getString(R.string.remote_mouse));
        mouseRemote.setDescription(app.getString(R.string.remote_mouse_desc));
        mouseRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_mouse));
        remotes.addRemote(mouseRemote);

        Remote keyboardRemote = new Remote();
        keyboardRemote.setId(Remote.REMOTE_KEYBOARD);
        keyboardRemote.setName(app.getString(R.string.remote_keyboard));
        keyboardRemote.setDescription(app.getString(R.string.remote_keyboard_desc));
        keyboardRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_keyboard));
        remotes.addRemote(keyboardRemote);

        Remote desktopRemote = new Remote();
        desktopRemote.setId(Remote.REMOTE_DESKTOP);
        desktopRemote.setName(app.getString(R.string.remote_desktop));
        desktopRemote.setDescription(app.getString(R.string.remote_desktop_desc));
        desktopRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_desktop));
        // Desktop, presenter and media are each set to premium, locked and included, each with its
        // own SKU.
        desktopRemote.setSku("mouse");
        desktopRemote.setPremiumRemote(true);
        desktopRemote.setUnlocked(false);
        desktopRemote.setIncluded(true);
        remotes.addRemote(desktopRemote);

        Remote presenterRemote = new Remote();
        presenterRemote.setId(Remote.REMOTE_PRESENTER);
        presenterRemote.setName(app.getString(R.string.remote_presenter));
        presenterRemote.setDescription(app.getString(R.string.remote_presenter_desc));
        presenterRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_presenter));
        presenterRemote.setSku("slideshow");
        presenterRemote.setPremiumRemote(true);
        presenterRemote.setUnlocked(false);
        presenterRemote.setIncluded(true);
        remotes.addRemote(presenterRemote);

        Remote mediaRemote = new Remote();
        mediaRemote.setId(Remote.REMOTE_MEDIA);
        mediaRemote.setName(app.getString(R.string.remote_media));
        mediaRemote.setDescription(app.getString(R.string.remote_media_desc));
        mediaRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_media));
        mediaRemote.setSku("media");
        mediaRemote.setPremiumRemote(true);
        mediaRemote.setUnlocked(false);
        mediaRemote.setIncluded(true);
        remotes.addRemote(mediaRemote);

        Remote shortcutsRemote = new Remote();
        shortcutsRemote.setId(Remote.REMOTE_SHORTCUTS);
        shortcutsRemote.setName(app.getString(R.string.remote_shortcuts));
        shortcutsRemote.setDescription(app.getString(R.string.remote_shortcuts_desc));
        shortcutsRemote.setIcon(app.getResources().getDrawable(R.drawable.remote_shortcuts));
        remotes.addRemote(shortcutsRemote);

        // Insertion order above is the order of the list handed to the app.
        app.setRemotes(remotes);
    }

    private void restoreSavedDevices() {
        Log.d("rcc", "Restoring devices");
        Devices devices = new Devices();
        try {
            // Any failure while reading the database is logged and leaves this Devices without a
            // list set from storage.
            devices.setDeviceList(database.getAllDevices());
        } catch (Exception e) {
            Log.e("rcc", "Unable to restore devices");
            e.printStackTrace();
        }
        // Runs even after a failure, so the app always receives a Devices object.
        app.setDevices(devices);
    }

    private void restoreSavedPreferences() {
        restoreLastAppVersion();
        restoreStats();
    }

    /**
     * Example: stored 0 with an old "versioncode" of "42" gives 42, which is below 50, so the
     * server update hint is shown.
     */
    private void restoreLastAppVersion() {
        int lastAppVersionCode = DataHelper.getPreference(KEY_LAST_APP_VERSION, 0, app);

        // try to restore from old method
        if (lastAppVersionCode == 0) {
            // Fallback key read only when the new key is missing or holds 0.
            String oldLastAppVersion = DataHelper.getPreference("versioncode", app);
            if (oldLastAppVersion != null) {
                // A non-numeric old value makes parseInt throw, and nothing in this call chain
                // catches it.
                lastAppVersionCode = Integer.parseInt(oldLastAppVersion);
            }
        }

        // show hints depending on apps history

        // app was never opened before
        if (lastAppVersionCode == 0) {
            // Reached when neither key held a usable value.
            app.getHints().showHint(HintHelper.HINT_FIRST_SETUP);
            return;
        }

        // last used with an old version
        if (lastAppVersionCode < 50) {
            app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
            return;
        }

        // last used with an older version than the current one
        if (lastAppVersionCode < DataHelper.getAppVersionCode(app)) {
            return;
        }

        // show hint for experienced users after the session count from remote config
        app.getHints().showHint(HintHelper.HINT_EXPERIENCED_USER,
                (int) FirebaseRemoteConfig.getInstance().getLong(FirebaseHelper.CONFIG_HINT_EXPERIENCED_USER_SESSION));
    }

    /**
     * The app gets the count before the increment: stored 3 gives the app 3 and stores 4; a first
     * launch gives 0.
     */
    private void restoreSessionCount() {
        app.setSessionCount(DataHelper.getPreference(KEY_SESSION_COUNT, 0, app));
        DataHelper.setPreference(KEY_SESSION_COUNT, app.getSessionCount() + 1, app);
    }

    private void restoreStats() {
        // Any exception leaves the network counters at whatever values they already held.
        try {
            long commandsSent = DataHelper.getPreference(KEY_COMMANDS_SENT, (long) 0, app);
            long commandsReceived = DataHelper.getPreference(KEY_COMMANDS_RECEIVED, (long) 0, app);

            app.getNetwork().setCommandsSent(commandsSent);
            app.getNetwork().setCommandsReceived(commandsReceived);
        } catch (Exception e) {
            // entries not found, skip
        }
    }

    /**
     * The version code saved here is what restoreLastAppVersion compares against on the next
     * launch.
     */
    public void saveSettings() {
        Log.d("rcc", "Saving settings");
        database.setDevices(app.getDevices().getDeviceList());

        // save current app version code
        DataHelper.setPreference(KEY_LAST_APP_VERSION, DataHelper.getAppVersionCode(app), app);

        // save some stats
        DataHelper.setPreference(KEY_COMMANDS_SENT, app.getNetwork().getCommandsSent(), app);
        DataHelper.setPreference(KEY_COMMANDS_RECEIVED, app.getNetwork().getCommandsReceived(), app);
    }

}
