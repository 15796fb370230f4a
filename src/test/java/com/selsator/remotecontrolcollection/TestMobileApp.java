package com.selsator.remotecontrolcollection;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as the tests and the start command run it (robolectric.properties): the stand-in phone is
 * on Wi-Fi, as a phone that reaches the PC on the local network is, not on Robolectric's default
 * mobile data.
 */
public class TestMobileApp extends MobileApp {

    /**
     * Runs before super.onCreate() so that whatever the app starts there already sees an active,
     * connected Wi-Fi network instead of mobile data.
     */
    @Override
    public void onCreate() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        super.onCreate();
    }
}
