/*
 * Shows the start screen with two cards that open the remotes and devices screens, and keeps a
 * blurred live screenshot of a connected device as the devices card background. While the fragment
 * is resumed, a background thread runs a tick and then sleeps 200 ms. A tick sends a screenshot
 * get command through the app's network once the update interval has passed and this fragment is
 * the visible content. Replies arrive in onCommandReceived while the fragment is registered, from
 * onStart to onStop. A decoded screenshot is blurred and posted to the UI thread: the previous
 * image goes to the old view and the new one is animated in.
 */
package com.selsator.remotecontrolcollection;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.FragmentDevices;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.FirebaseHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.ImageHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.Remote;

public class FragmentStart extends Fragment implements CommandReceiver {

    /**
     * Root view inflated in onCreateView; setupUI looks up every view through it, so it must be
     * assigned first.
     */
    View startFragment;
    MobileApp app;

    LinearLayout cardRemotes;
    LinearLayout cardDevices;

    ImageView remotesBackNew;
    ImageView devicesBackNew;
    ImageView remotesBackOld;
    ImageView devicesBackOld;

    /**
     * Last blurred screenshot, written on the thread that delivers replies; it is null until the
     * first screenshot arrives.
     */
    Bitmap devicesBackBitmap;

    /**
     * Cleared by onPause; the update thread reads it after each sleep to decide whether to exit.
     */
    boolean shouldUpdateScreen = true;
    /**
     * Volatile so a running thread sees a newer thread stored by a later startUpdateTimer and
     * stops itself.
     */
    volatile Thread updateThread;
    long lastScreenUpdate = 0;

    /**
     * Time in ms of the last request actually sent; updateTimerTick throttles against it.
     */
    long lastScreenUpdateRequest = 0;

    /**
     * Defaults equal the normal branch in onResume, which overwrites all three before each timer
     * start.
     */
    int screenUpdateInterval = 2000;
    int screenQuality = 20;
    int screenWidth = 500;

    public FragmentStart() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the application object to be a MobileApp; otherwise the cast throws.
        app = (MobileApp) getActivity().getApplication();
        startFragment = inflater.inflate(R.layout.fragment_start, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return startFragment;
    }

    private void setupUI() {
        cardRemotes = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardRemotes);
        cardDevices = (LinearLayout) startFragment.findViewById(R.id.mainMenuCardDevices);

        // Every click handler casts the hosting activity to MainActivity.
        cardRemotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setLastRemoteId(Remote.REMOTE_OVERVIEW);
                ((MainActivity) getActivity()).showContentFragment(new FragmentRemotes(), true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemRemotes);
            }
        });
        cardDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new FragmentDevices();
                ((MainActivity) getActivity()).showContentFragment(fragment, true);
                ((MainActivity) getActivity()).setLastNavigationId(R.id.mainNavigationItemDevices);
            }
        });

        remotesBackNew = (ImageView) startFragment.findViewById(R.id.startRemotesBackNew);
        devicesBackNew = (ImageView) startFragment.findViewById(R.id.startDevicesBackNew);

        remotesBackOld = (ImageView) startFragment.findViewById(R.id.startRemotesBackOld);
        devicesBackOld = (ImageView) startFragment.findViewById(R.id.startDevicesBackOld);

        UpgradeHelper.isTrustedInstallation(app);
    }

    private void startUpdateTimer() {
        // Set before the new thread starts so it does not exit on its first check after an earlier
        // onPause.
        shouldUpdateScreen = true;
        // Each onResume starts a new thread, and the one it replaces stops. The loop checks
        // shouldUpdateScreen only after a tick and a sleep, so one more tick can still run after
        // onPause.
        updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        updateTimerTick();
                        try {
                            sleep(200);
                        } catch (Exception e) {
                        }
                        if (!shouldUpdateScreen || updateThread != this) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        updateThread.start();
    }

    private void stopUpdateTimer() {
        shouldUpdateScreen = false;
    }

    private void updateTimerTick() {
        try {
            // Example: interval 2000 and last request at 10000 ms give no request until a tick
            // after 12000, since the test is strictly greater.
            if (System.currentTimeMillis() - lastScreenUpdateRequest > screenUpdateInterval) {
                // After detach getActivity returns null; the exception is caught below and that
                // tick is skipped.
                if (((MainActivity) getActivity()).isVisibleContentFragment(this)) {
                    requestNewScreenshot();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestNewScreenshot() {
        // Returns before the timestamp is set, so with no device each tick retries about every 200
        // ms.
        if (app.getDevices().getAvailableDevices().size() < 1) {
            return;
        }
        // Get request for the screen with width in hundreds of pixels and quality
        byte[] commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot,
                (byte) (screenWidth / 100), (byte) screenQuality);
        Command command = new Command(commandBytes);
        command.setPriority((byte) 1);
        app.getNetwork().sendCommand(command);

        // Set after sending, so the interval counts from the last request, not from the last
        // reply.
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Byte 1 of a reply selects the handler. Only cmd_get is handled here; any other value,
            // or a short array that throws, returns false.
            if (command.getData()[1] == CommandsV3.cmd_get) {
                return handleGetCommand(command);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Byte 2 must be the screenshot subcommand; image data is decoded from offset 4. The byte 2
     * read is outside the try, so a short array throws to the caller, which onCommandReceived
     * catches.
     */
    public boolean handleGetCommand(Command command) {
        if (command.getData()[2] != CommandsV3.cmd_get_screenshot) {
            return false;
        }

        try {
            byte width = command.getData()[3];
            byte quality = command.getData()[4];

            Bitmap screenBitmap = DataHelper.byteArrayToBitmap(command.getData(), 4);

            // A null bitmap still returns true: the reply counts as handled and the backgrounds
            // stay unchanged.
            if (screenBitmap != null) {
                // The old views are refreshed before devicesBackBitmap is replaced. Both UI updates
                // are posted with the bitmap the field holds when they are posted.
                updateOldBackgrounds();

                devicesBackBitmap = ImageHelper.blurBitmap(screenBitmap, 10);
                updateNewBackgrounds();

                lastScreenUpdate = System.currentTimeMillis();
            }

            return true;
        } catch (Exception e) {
            Log.e("rcc", "Error while updating devices background");
            e.printStackTrace();
            // Any decoding or posting failure is logged and reported as not handled instead of
            // propagating.
            return false;
        }

    }

    private void updateNewBackgrounds() {
        // Captured in a final local so the runnable shows the bitmap present when it was posted,
        // even if a later reply replaces the field first.
        final Bitmap newBitmap = devicesBackBitmap;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageHelper.animateImageViewIn(getActivity(), devicesBackNew, newBitmap);
            }
        });
    }

    private void updateOldBackgrounds() {
        // On the first reply this is null, so the old view is cleared.
        final Bitmap oldBitmap = devicesBackBitmap;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesBackOld.setImageBitmap(oldBitmap);

                devicesBackOld.postInvalidate();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so replies can still arrive while paused, when no
        // new requests are sent.
        app.getNetwork().addCommandReceiver(this);

        // The session value from Remote Config is a long, narrowed to int for showHint.
        app.getHints().showHint(HintHelper.HINT_FEEDBACK, (int) FirebaseRemoteConfig.getInstance().getLong(FirebaseHelper.CONFIG_HINT_FEEDBACK_SESSION));

        if (!NetworkHelper.isConnectedToWiFi(app)) {
            // Only the first string of the Wi-Fi hint is shown, and only when not on Wi-Fi.
            UiHelper.showToast(app.getHints().getHint(HintHelper.HINT_WIFI)[0], getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The low-frequency setting defaults to false when not stored.
        boolean preferLowPerformance = DataHelper.getSetting("pref_low_update_frequency", Boolean.valueOf(false), app);
        if (preferLowPerformance) {
            screenUpdateInterval = 4000;
            screenQuality = 10;
            screenWidth = 300;
        } else {
            screenUpdateInterval = 2000;
            screenQuality = 20;
            screenWidth = 500;
        }

        // Settings are applied first so both the timer ticks and the immediate request use them.
        startUpdateTimer();
        requestNewScreenshot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only sets the flag; the thread ends after its current tick and sleep.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with addCommandReceiver in onStart.
        app.getNetwork().removeCommandReceiver(this);
    }

    @Override
    public void onCommandSent(Command command, Boolean result) {

    }
}
