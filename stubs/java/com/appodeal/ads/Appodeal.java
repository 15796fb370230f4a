// Stand-in for the Appodeal ads SDK: no ads; every cache or show request is reported to the
// callbacks as a failed load.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {

    private static final String TAG = "Appodeal";
    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    public static void disableLocationPermissionCheck() {
    }

    public static void disableNetwork(Activity activity, String network) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.d(TAG, "initialized without ads");
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    /**
     * Always false in this stub, unlike the SDK, where it is true once an ad of the given type has
     * loaded.
     */
    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static void cache(Activity activity, int adTypes) {
        reportFailedLoad(adTypes);
    }

    public static boolean show(Activity activity, int adTypes) {
        reportFailedLoad(adTypes);
        return false;
    }

    private static void reportFailedLoad(int adTypes) {
        if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialFailedToLoad();
        }
        if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
        }
    }
}
