/*
 * Acts as the application object: it builds the helper, network and device-detection objects,
 * routes incoming protocol commands to the matching device, and swaps the remote fragments shown
 * in the main activity. Setup starts with initialize, which runs Firebase defaults, helpers,
 * network, scanning and then a background thread, in that order. Its lifecycle methods adjust
 * scanning, the TCP listener and saved settings, and they expect those objects to exist already.
 * The stored context activity is cast to MainActivity wherever fragments are shown or wear
 * messages are sent.
 */
package com.selsator.remotecontrolcollection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandDetection;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.DeviceDetection;
import com.selsator.remotecontrolcollection.device.Devices;
import com.selsator.remotecontrolcollection.helper.AnalyticsHelper;
import com.selsator.remotecontrolcollection.helper.FirebaseHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;
import com.selsator.remotecontrolcollection.remote.FragmentDesktop;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboard;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboardAdvanced;
import com.selsator.remotecontrolcollection.remote.FragmentMedia;
import com.selsator.remotecontrolcollection.remote.FragmentMouse;
import com.selsator.remotecontrolcollection.remote.FragmentPresenter;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.FragmentRemotesOverview;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.remote.Remotes;

import java.util.Arrays;
import java.util.List;

public class MobileApp
        extends MultiDexApplication
        implements CommandReceiver {

    public static final String TAG = "rcc";

    public static final String PACKAGE_RCC = "com.selsator.remotecontrolcollection";
    /**
     * Appends with no separator, giving "com.selsator.remotecontrolcollectionpro".
     */
    public static final String PACKAGE_RCC_PRO = PACKAGE_RCC + "pro";

    public static final int REQUIRED_SERVER_VERSION = 20;

    /**
     * These marker strings go to the wearable through sendMessageToWear, which hands them to
     * MainActivity.sendDataToWear.
     */
    public static final String MESSAGE_SHOW_NOTIFICATION = "<show notification>";
    public static final String MESSAGE_APP_CLOSING = "<app closing>";
    public static final String MESSAGE_SET_SERVER_NAME = "<server name>";

    /**
     * Set only at the end of a full initialize pass. Any failure leaves it false, but the objects
     * built before the failure stay assigned.
     */
    public boolean isInitialized = false;
    private boolean isVisible = false;
    private int sessionCount = 0;

    private Activity contextActivity;
    private Devices devices;
    private Remotes remotes;
    private SettingsHelper settings;
    private UpgradeHelper upgrades;
    private AnalyticsHelper analytics;
    private UiHelper ui;
    private HintHelper hints;
    private NetworkHelper network;
    private DeviceDetection deviceDetection;
    private CommandDetection commandDetection;

    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * The order matters: settings are restored before UiHelper and HintHelper are built, the
     * network exists before scanning starts, and the async step runs last because its thread uses
     * upgrades and settings. An exception from any step is caught here. The remaining steps are
     * then skipped, and no async thread is started.
     */
    public void initialize(Activity contextActivity) {
        Log.d(TAG, "Initializing app");
        setContextActivity(contextActivity);

        try {
            initializeFirebase();
            initializeHelpers();
            initializeNetwork();
            initializeServices();
            initializeAsync();
            Log.d(TAG, "Initialization done");
            isInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "Error during initialization!");
            e.printStackTrace();
            isInitialized = false;
        }
    }

    private void initializeHelpers() throws Exception {
        Log.d(TAG, "Initializing helpers");
        this.analytics = new AnalyticsHelper(this);
        this.upgrades = new UpgradeHelper(this);
        this.settings = new SettingsHelper(this);
        this.settings.restoreSettings();
        this.ui = new UiHelper(this);
        this.hints = new HintHelper(this);

        // This runs only after analytics, settings, ui and hints exist, so the upgrade check can
        // reach them through the app.
        this.upgrades.validateInstallationSource();
    }

    private void initializeFirebase() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Registers the local defaults without waiting for the task to finish. The later fetch in
        // updateFirebaseConfig then overlays them.
        firebaseRemoteConfig.setDefaultsAsync(FirebaseHelper.getDefaults(this));
    }

    public void updateFirebaseConfig() {
        Log.d(TAG, "Fetching firebase remote config");
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The call is asynchronous and the outcome is only logged. Callers get no signal of
        // success, and a failed fetch leaves the active values as they were.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Firebase remote config updated");
                        } else {
                            Log.w(TAG, "Firebase remote config update failed");
                        }
                    }
                });
    }

    private void initializeNetwork() throws Exception {
        Log.d(TAG, "Initializing network");
        this.network = new NetworkHelper(this);
        // The app registers itself as a command receiver after network initialization. Commands
        // that arrive from then on reach onCommandReceived.
        this.network.initialize();
        this.network.addCommandReceiver(this);
    }

    private void initializeServices() throws Exception {
        Log.d(TAG, "Initializing services");
        this.deviceDetection = new DeviceDetection(this);
        this.deviceDetection.startScanning();
    }

    private void initializeShortcuts() {
        try {
            // Dynamic shortcuts need API 25 (N_MR1). On older devices the method returns without
            // touching ShortcutManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                return;
            }
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // media, presenter, desktop and mouse remotes
            List<ShortcutInfo> shortcuts = Arrays.asList(
                    generateShortcut(Remote.REMOTE_MEDIA),
                    generateShortcut(Remote.REMOTE_PRESENTER),
                    generateShortcut(Remote.REMOTE_DESKTOP),
                    generateShortcut(Remote.REMOTE_MOUSE)
            );
            // This replaces the whole set of dynamic shortcuts with these four, so calling it
            // again does not add duplicates.
            shortcutManager.setDynamicShortcuts(shortcuts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo generateShortcut(int remoteId) {
        String shortcutId = Remote.getUniversalName(remoteId);
        String shortcutLabel = Remote.getName(remoteId, this);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, MainActivity.class);
        shortcutIntent.setData(Uri.parse("rcc://remote/" + shortcutId + "/"));
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new ShortcutInfo.Builder(this, shortcutId)
                .setShortLabel(shortcutLabel)
                .setLongLabel(shortcutLabel)
                .setIcon(Icon.createWithResource(this, Remote.getIcon(remoteId)))
                .setIntent(shortcutIntent)
                .build();
    }

    /**
     * Usage reports have the same API 25 floor as the shortcuts. Failures, such as an id that is
     * not a current shortcut, are only printed.
     */
    public void trackRemoteUsage(int remoteId) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                return;
            }
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.reportShortcutUsed(Remote.getUniversalName(remoteId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread, so initialize returns before this work finishes. Until the thread has
     * created it, getCommandDetection returns null.
     */
    public void initializeAsync() {
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Initializing asynchronously");

                // Here fetchAndActivate is only started. Its completion listener runs later, apart
                // from this thread.
                updateFirebaseConfig();

                upgrades.restoreUnlockCodes();
                upgrades.restorePurchases();
                upgrades.checkForJames();

                settings.restoreDelayedSettings();

                commandDetection = new CommandDetection(MobileApp.this);

                initializeShortcuts();

                Log.d(TAG, "Asynchronously initialization done");
            }
        }.start();
    }

    /**
     * Byte 1 of the payload selects the handler, and byte 2 is checked inside each handler. A
     * payload too short to index throws, and the catch turns that into a false result, as it does
     * for any other exception. Returning true marks the command as handled by the app.
     */
    @Override
    public boolean onCommandReceived(Command command) {
        try {
            byte commandType = command.getData()[1];

            if (commandType == CommandsV3.cmd_connection) {
                return handleConnectionCommand(command);
            } else if (commandType == CommandsV3.cmd_get) {
                return handleGetCommand(command);
            } else {
                Log.d(TAG, "App received unhandled command");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean commandSent) {
        // Only failed sends are logged. A successful send does nothing here.
        if (!commandSent) {
            Log.d(TAG, "Command not sent: " + command.getDataAsString());
        }
    }

    /**
     * Only the protected-connection subtype is accepted, and it asks the matching device to
     * request a PIN. The device lookup by source IP is not null-checked. A throw here propagates
     * to onCommandReceived, which prints it and returns false.
     */
    public boolean handleConnectionCommand(Command command) {
        if (command.getData()[2] != CommandsV3.cmd_connection_protected) {
            return false;
        }

        getDevices().getDeviceByIP(command.getSource()).onPinRequested(this);
        return true;
    }

    /**
     * Byte 3 carries the server version as a signed byte and is stored on the device found by
     * source IP. The method returns true even when no known device matches, so the command still
     * counts as handled.
     */
    public boolean handleGetCommand(Command command) {
        if (command.getData()[2] != CommandsV3.cmd_get_server_version) {
            return false;
        }

        byte version = command.getData()[3];
        if (getDevices().getDeviceByIP(command.getSource()) != null) {
            getDevices().getDeviceByIP(command.getSource()).setVersion(version, this);
        }

        return true;
    }

    /**
     * A null remote shows the overview. Otherwise the remote's id picks the fragment. The
     * analytics event, the shortcut usage and MainActivity's last remote id are all recorded
     * before the included check, so they are recorded even for a remote that is then not shown.
     * contextActivity must be a MainActivity.
     */
    public void showRemote(Remote remoteToShow) {
        // make sure we have a remote menu
        Fragment currentFragment = ((MainActivity) contextActivity).getCurrentContentFragment();
        if (!(currentFragment instanceof FragmentRemotes)) {
            FragmentRemotes fragmentRemotes = new FragmentRemotes();
            ((MainActivity) contextActivity).showContentFragment(fragmentRemotes, true);
            ((MainActivity) contextActivity).getSupportFragmentManager().executePendingTransactions();
            currentFragment = ((MainActivity) contextActivity).getCurrentContentFragment();
        }

        FragmentRemotes fragmentRemotes = (FragmentRemotes) currentFragment;
        Fragment remoteFragment = null;

        // get appropriate fragment for desired remote
        if (remoteToShow != null) {
            String remoteName = remoteToShow.getUniversalName();
            analytics.onRemoteUsed(remoteName);
            trackRemoteUsage(remoteToShow.getId());
            ((MainActivity) contextActivity).setLastRemoteId(remoteToShow.getId());
            switch (remoteToShow.getId()) {
                case Remote.REMOTE_MOUSE:
                    remoteFragment = new FragmentMouse();
                    break;
                case Remote.REMOTE_KEYBOARD:
                    remoteFragment = new FragmentKeyboard();
                    break;
                case Remote.REMOTE_DESKTOP:
                    remoteFragment = new FragmentDesktop();
                    break;
                case Remote.REMOTE_PRESENTER:
                    remoteFragment = new FragmentPresenter();
                    break;
                case Remote.REMOTE_MEDIA:
                    remoteFragment = new FragmentMedia();
                    break;
                case Remote.REMOTE_SHORTCUTS:
                    // The shortcuts remote reuses the advanced keyboard fragment, with its full UI
                    // turned on.
                    FragmentKeyboardAdvanced keyboardAdvancedFragment = new FragmentKeyboardAdvanced();
                    keyboardAdvancedFragment.setShowFullUi(true);
                    remoteFragment = keyboardAdvancedFragment;
                    break;
                case Remote.REMOTE_BROWSER:
                    // A null fragment leads to the work-in-progress toast below, and only after
                    // the remote has passed the included check.
                    remoteFragment = null;
                    break;

                // fallback for invalid remotes
                default:
                    remoteFragment = new FragmentRemotesOverview();
                    break;
            }

            // check if the pro version might be needed (100 is the overview)
            if (remoteToShow.getId() != Remote.REMOTE_OVERVIEW && !remoteToShow.isIncluded()) {
                // The return value is not used, and the method returns without changing fragments.
                getUpgrades().getNotIncludedRemotes();
                return;
            }

        } else {
            ((MainActivity) contextActivity).setLastRemoteId(Remote.REMOTE_OVERVIEW);
            remoteFragment = new FragmentRemotesOverview();
        }

        // don't do anything when a remote is not currently available
        if (remoteFragment == null) {
            UiHelper.showToast(getString(R.string.work_in_progress), contextActivity);
            return;
        }

        // The analytics screen name is the fragment's fully qualified class name.
        fragmentRemotes.showRemoteFragment(remoteFragment, true);

        analytics.trackScreenView(remoteFragment.getClass().getName());
    }

    public void showWearNotification() {
        sendMessageToWear(MESSAGE_SHOW_NOTIFICATION);
    }

    public void sendMessageToWear(String data) {
        ((MainActivity) contextActivity).sendDataToWear(data);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Visibility starts as true when the process is created, before any activity has called
        // onResume.
        isVisible = true;
        super.onCreate();
    }

    /**
     * Application has no framework onResume, onPause or onStop. These three run only when called
     * directly, and they need deviceDetection, network and settings from a completed initialize,
     * or they throw.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        isVisible = true;
        deviceDetection.startScanning();
        // While in the foreground the interval is set to 10000. onPause raises it to 30000, so
        // background scans happen less often.
        deviceDetection.setScanInterval(10000);
        this.network.getTcpHelper().startTCPListener();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        isVisible = false;
        deviceDetection.setScanInterval(30000);
        // Settings are written on every pause, so changes made during the session survive if the
        // process is killed afterwards.
        settings.saveSettings();
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        isVisible = false;
        deviceDetection.stopScanning();
        this.network.getTcpHelper().stopTCPListener();
        // The wearable is told the app is closing after scanning and the TCP listener have
        // stopped.
        sendMessageToWear(MESSAGE_APP_CLOSING);
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        isVisible = false;
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
        // Settings are saved here too. If initialize failed before SettingsHelper was built,
        // settings is null and this call throws.
        settings.saveSettings();
    }

    public Activity getContextActivity() {
        return contextActivity;
    }

    public void setContextActivity(Activity contextActivity) {
        this.contextActivity = contextActivity;
    }

    /**
     * The devices and remotes collections are never built in this class, so they stay null until
     * their setters are called.
     */
    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public Remotes getRemotes() {
        return remotes;
    }

    public void setRemotes(Remotes remotes) {
        this.remotes = remotes;
    }

    public SettingsHelper getSettings() {
        return settings;
    }

    public void setSettings(SettingsHelper settings) {
        this.settings = settings;
    }

    public UpgradeHelper getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(UpgradeHelper upgrades) {
        this.upgrades = upgrades;
    }

    public AnalyticsHelper getAnalytics() {
        return analytics;
    }

    public void setAnalytics(AnalyticsHelper analytics) {
        this.analytics = analytics;
    }

    public UiHelper getUi() {
        return this.ui;
    }

    public void setUi(UiHelper ui) {
        this.ui = ui;
    }

    public HintHelper getHints() {
        return this.hints;
    }

    public NetworkHelper getNetwork() {
        return this.network;
    }

    public void setNetwork(NetworkHelper network) {
        this.network = network;
    }

    public DeviceDetection getDeviceDetection() {
        return this.deviceDetection;
    }

    public void setDeviceDetection(DeviceDetection deviceDetection) {
        this.deviceDetection = deviceDetection;
    }

    public CommandDetection getCommandDetection() {
        return commandDetection;
    }

    public void setCommandDetection(CommandDetection commandDetection) {
        this.commandDetection = commandDetection;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    /**
     * Only read and written through this getter and setter. Nothing in this class changes the
     * count.
     */
    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
}
