/*
 * Reports app usage to two backends: classic Google Analytics trackers and Firebase Analytics.
 * Trackers are created lazily and cached per enum key by the synchronized getTracker. Screen
 * views, category/action events and raw hit maps all go through APP_TRACKER, and sendEcommerceData
 * also uses ECOMMERCE_TRACKER. The on* methods are the entry points for the rest of the app. Most
 * of them send a legacy category/action/label event, then a Firebase event with a Bundle, and many
 * also set a Firebase user property to "true". The Firebase instance is fetched once in the
 * constructor and reused by every Firebase call.
 */
package com.selsator.remotecontrolcollection.helper;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsator.remotecontrolcollection.MobileApp;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    /**
     * Public and not final, so it can be reassigned, but it is read only when a tracker is first
     * built; trackers already in mTrackers keep the ID they were created with.
     */
    public static String PROPERTY_ID = "UA-XXXXXXXX-X";
    private MobileApp app;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Filled only inside getTracker, whose lock serializes access. Every other method reaches the
     * trackers through getTracker rather than reading this map directly.
     */
    HashMap<RemoteControlTracker, Tracker> mTrackers = new HashMap<RemoteControlTracker, Tracker>();

    public enum RemoteControlTracker {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER
    }

    public AnalyticsHelper(MobileApp app) {
        this.app = app;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(app);
    }

    /**
     * Synchronized so two threads asking for the same key cannot both create a tracker; the second
     * caller finds the cached one. The global setup (INFO logging, automatic activity reports, dry
     * run off) runs again each time a key is requested for the first time, not just once.
     */
    public synchronized Tracker getTracker(RemoteControlTracker trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
            analytics.enableAutoActivityReports(app);
            analytics.setDryRun(false);

            Tracker tracker = null;
            // All three keys use the same property ID; only APP_TRACKER also turns on
            // advertising-ID collection.
            if (trackerId == RemoteControlTracker.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
                tracker.enableAdvertisingIdCollection(true);
            } else if (trackerId == RemoteControlTracker.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == RemoteControlTracker.ECOMMERCE_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            }
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public void trackScreenView(String screenName) {
        try {
            // Keeps only the text after the last dot, so "com.x.ui.MouseActivity" becomes
            // "MouseActivity"; a name without a dot is used unchanged.
            if (screenName.contains(".")) {
                screenName = screenName.substring(screenName.lastIndexOf(".")+1);
            }

            Tracker tracker = getTracker(RemoteControlTracker.APP_TRACKER);
            tracker.setScreenName(screenName);

            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            tracker.send(screenViewBuilder.build());
        } catch (Exception e) {
            Log.e("rcc", "Unable to track screen view");
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
        try {
            Tracker tracker = getTracker(RemoteControlTracker.APP_TRACKER);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            // Zero means "no value", which is why callers pass 0L to omit it;
            // onRewardedVideoFinished passes 1L, so that hit carries value 1.
            if (value != 0) {
                eventBuilder.setValue(value);
            }
            tracker.send(eventBuilder.build());
        } catch (Exception e) {
            Log.e("rcc", "Unable to track event");
        }
    }

    public void onRemoteUsed(String remoteName) {
        Bundle bundle = new Bundle();
        bundle.putString("remote_name", remoteName);
        // Calls the two-argument overload, which logs to Firebase only, not to the legacy tracker.
        trackEvent("remote_used", bundle);
        setUserProperty("remote_used", Boolean.toString(true));
    }

    public void onWearAppUsed() {
        trackEvent("wear_app_used", null);
        setUserProperty("wear_app_used", Boolean.toString(true));
    }

    public void onDeviceConnected(String deviceType) {
        // Each action is recorded twice: once as a legacy event with the device type as its label,
        // then as a Firebase event with the same type in the bundle.
        trackEvent("ui_action", "device connected", deviceType, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceType);
        trackEvent("device_connected", bundle);
        setUserProperty("device_connected", Boolean.toString(true));
    }

    public void onVoiceCommandUsed(String command) {
        trackEvent("ui_action", "speech command", command, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("command", command);
        trackEvent("voice_command_used", bundle);
    }

    public void onInterstitialShown() {
        trackEvent("ads", "interstitialAds", "ad opened", 0L);
        trackEvent("interstitial_shown", null);
        setUserProperty("interstitial_shown", Boolean.toString(true));
    }

    public void onInterstitialClicked() {
        trackEvent("ads", "interstitialAds", "ad clicked", 0L);
        trackEvent("interstitial_clicked", null);
        setUserProperty("interstitial_clicked", Boolean.toString(true));
    }

    public void onRewardedVideoShown() {
        trackEvent("ads", "rewarded video ads", "video shown", 0L);
        trackEvent("rewarded_video_shown", null);
        setUserProperty("rewarded_video_shown", Boolean.toString(true));
    }

    public void onRewardedVideoFinished(String unlockedRemote) {
        trackEvent("ads", "rewarded video ads", "video finished", 1L);

        Bundle bundle = new Bundle();
        bundle.putString("name", unlockedRemote);
        trackEvent("rewarded_video_finished", bundle);
        setUserProperty("rewarded_video_finished", Boolean.toString(true));
    }

    public void onUnlockCodeActivated(String unlockCode) {
        trackEvent("upgrade", "activating code", unlockCode, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("code", unlockCode);
        trackEvent("unlock_code_activated", bundle);
        setUserProperty("unlock_code_activated", Boolean.toString(true));
    }

    public void onUnlockPromptSeen(String remoteName) {
        trackEvent("upgrade", "unlock prompt", remoteName, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("remote_name", remoteName);
        trackEvent("unlock_remote_prompt", bundle);
    }

    public void onUnlockViaPurchaseClicked(String remoteName) {
        trackEvent("upgrade", "unlock via purchase", remoteName, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("remote_name", remoteName);
        trackEvent("unlock_remote_via_purchase", bundle);
    }

    public void onUnlockViaRewardedVideoClicked(String remoteName) {
        trackEvent("upgrade", "unlock via rewarded video", remoteName, 0L);

        Bundle bundle = new Bundle();
        bundle.putString("remote_name", remoteName);
        trackEvent("unlock_remote_via_rewarded_video", bundle);
    }

    /**
     * Passes straight to Firebase with no try/catch, so unlike the legacy overload a failure
     * reaches the caller; several callers pass null for properties.
     */
    public void trackEvent(String name, Bundle properties) {
        firebaseAnalytics.logEvent(name, properties);
    }

    public void setUserProperty(String name, Object value) {
        try {
            // value.toString() runs inside the try, so a null value is printed and ignored rather
            // than thrown.
            firebaseAnalytics.setUserProperty(name, value.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendData(Map<String, String> data) {
        Tracker tracker = getTracker(RemoteControlTracker.APP_TRACKER);
        tracker.send(data);
    }

    /**
     * The same hit map is sent twice, first to the app tracker and then to the e-commerce tracker;
     * either one is created on demand if not yet cached.
     */
    public void sendEcommerceData(Map<String, String> data) {
        Tracker tracker = getTracker(RemoteControlTracker.APP_TRACKER);
        Tracker ecommerceTracker = getTracker(RemoteControlTracker.ECOMMERCE_TRACKER);
        tracker.send(data);
        ecommerceTracker.send(data);
    }

}
