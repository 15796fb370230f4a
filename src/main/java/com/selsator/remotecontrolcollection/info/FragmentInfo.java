/*
 * Shows the info screen: the app version, set once, and the current IP address, Wi-Fi SSID and
 * command counters, refreshed every second while the fragment is started. onCreateView builds a
 * Handler and a Runnable; onStart raises a flag and posts the first run after 100 ms. Each run
 * updates the views and reposts itself after 1000 ms while the flag holds, and onStop lowers the
 * flag so the loop ends after at most one more run. Three link views open two pages and the store
 * listing.
 */
package com.selsator.remotecontrolcollection.info;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

public class FragmentInfo extends Fragment {

    MobileApp app;
    View infoFragment;

    /**
     * Read by updateRunnable on each run and toggled only by onStart and onStop.
     */
    Boolean shouldUpdateValues = true;
    /**
     * Created with no arguments on the UI thread, so its posts run on that thread's looper and may
     * touch the views.
     */
    Handler updateHandler;
    Runnable updateRunnable;

    TextView infoAppVersion;
    TextView infoAppIP;
    TextView infoAppSSID;
    TextView infoCommandsCountReceived;
    TextView infoCommandsCountSent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = ((MobileApp) getActivity().getApplication());

        infoFragment = inflater.inflate(R.layout.fragment_info, container, false);

        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());

        updateHandler = new Handler();
        // Created in onCreateView, so onStart can post it only after the view exists.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Exceptions from updateValues are swallowed so that one failed refresh does not
                // end the loop.
                try {
                    updateValues();
                } catch (Exception e) { }

                // Removing queued posts of this runnable before reposting keeps at most one
                // pending, even if onStart posted again while one was queued.
                updateHandler.removeCallbacks(updateRunnable);
                if (shouldUpdateValues) {
                    updateHandler.postDelayed(this, 1000);
                }
            }
        };

        return infoFragment;
    }

    private void setupUI() {
        infoAppVersion = (TextView) infoFragment.findViewById(R.id.infoAppVersion);
        // Set once; the other text views change only in updateValues.
        infoAppVersion.setText(DataHelper.getAppVersion(app));

        infoAppIP = (TextView) infoFragment.findViewById(R.id.infoAppIP);
        infoAppSSID = (TextView) infoFragment.findViewById(R.id.infoAppSSID);
        infoCommandsCountReceived = (TextView) infoFragment.findViewById(R.id.infoCommandsCountReceived);
        infoCommandsCountSent = (TextView) infoFragment.findViewById(R.id.infoCommandsCountSent);

        // The two social links open fixed pages; the store link goes through the upgrades helper
        // instead.
        infoFragment.findViewById(R.id.infoLinksFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appUrl = "https://www.facebook.com/ExamplePage";

                NetworkHelper.openWebsite(appUrl, getActivity());
            }
        });

        infoFragment.findViewById(R.id.infoLinksGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appUrl = "https://plus.google.com/+ExamplePage/posts";

                NetworkHelper.openWebsite(appUrl, getActivity());
            }
        });

        infoFragment.findViewById(R.id.infoLinksStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getUpgrades().showInStore();
            }
        });
    }

    private void updateValues() {
        // A null IP or SSID is shown as the status_unknown string instead of an empty view.
        if (app.getNetwork().getCurrentIpAddress() != null) {
            infoAppIP.setText(app.getNetwork().getCurrentIpAddress());
        } else {
            infoAppIP.setText(getString(R.string.status_unknown));
        }

        if (NetworkHelper.getCurrentSsid(app) != null) {
            infoAppSSID.setText(NetworkHelper.getCurrentSsid(app));
        } else {
            infoAppSSID.setText(getString(R.string.status_unknown));
        }

        // These counters are the values restoreStats loads at startup and saveSettings persists.
        infoCommandsCountReceived.setText(String.valueOf(app.getNetwork().getCommandsReceived()));
        infoCommandsCountSent.setText(String.valueOf(app.getNetwork().getCommandsSent()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is raised before posting so the first run, 100 ms later, reschedules itself.
        shouldUpdateValues = true;
        updateHandler.postDelayed(updateRunnable, 100);
    }

    @Override
    public void onStop() {
        super.onStop();

        // No callbacks are removed here; a post already queued still runs once but no longer
        // reposts.
        shouldUpdateValues = false;
    }
}
