/*
 * Decides when to show ads and shows them: banners and interstitials through the Google Mobile Ads
 * SDK, and interstitials and rewarded videos through Appodeal. The constructor reads its
 * thresholds from Firebase Remote Config via updateConfiguration, then creates two AdMob
 * interstitial objects and initializes Appodeal. shouldShowAds gates banners, AdMob preloads and
 * both interstitial paths using the upgrade state and the session count. Time pacing then compares
 * the current time with lastInterstitial and lastRewardedVideo, which the ad callbacks update.
 * activityCount is raised by callers and reset whenever an interstitial is shown, so it counts
 * activity since the last one.
 */
package com.selsator.remotecontrolcollection.helper;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

import java.util.concurrent.TimeUnit;

public class AdsHelper {

    public static final String TAG = "rcc_ads";

    /**
     * Application key handed to Appodeal.initialize.
     */
    public static final String APPODEAL_KEY = "YOUR_APPODEAL_APP_KEY";
    public static final long MINIMUM_SESSION_COUNT_DEFAULT = 1;
    public static final long MINIMUM_ACTIVITY_COUNT_DEFAULT = 0;
    /**
     * Durations are in milliseconds so they compare directly with System.currentTimeMillis; for
     * example, 15 minutes is 900000.
     */
    public static final long MINIMUM_INTERSTITIAL_DELAY_DEFAULT = TimeUnit.MINUTES.toMillis(15);
    public static final long MINIMUM_INTERSTITIAL_DELAY_PIRATED = TimeUnit.MINUTES.toMillis(1);
    public static final long REWARDED_VIDEO_UNLOCK_DURATION_DEFAULT = TimeUnit.MINUTES.toMillis(30);
    public static final long MINIMUM_VIDEO_DELAY_DEFAULT = TimeUnit.MINUTES.toMillis(3);
    private MobileApp app;

    /**
     * Two separate AdMob interstitial objects; getInterstitial picks one on each call, depending
     * on shouldShowIAPAds.
     */
    private InterstitialAd adMobInterstitialAds;
    private InterstitialAd adMobInterstitialIAP;
    /**
     * The thresholds below are filled from Firebase Remote Config in updateConfiguration, not from
     * the default constants above.
     */
    private long minimumSessionCount;
    private long minimumActivityCount;
    private long minimumInterstitialDelay;
    private long minimumVideoDelay;
    private long rewardedVideoUnlockDuration;
    private boolean rewardedVideosEnabled = true;
    private boolean interstitialsEnabled = true;
    /**
     * Starts false, and updateConfiguration does not set it, so showAdBanner hides the banner
     * unless this changes.
     */
    private boolean bannersEnabled = false;
    private boolean showAdBannerAfterInterstitial = false;
    /**
     * Toggled each time an AdMob interstitial opens and cleared when an Appodeal interstitial is
     * shown; shouldShowIAPAds reads it.
     */
    private boolean lastInterstitialWasIAP = false;
    /**
     * Epoch milliseconds of the last interstitial; the initial 0 lets the first delay check pass.
     */
    private long lastInterstitial = 0;
    /**
     * Set only when a rewarded video is closed after finishing; the initial 0 makes
     * hasRecentlySeenRewardedVideo false and leaves canShowRewardedVideo governed by
     * rewardedVideosEnabled alone.
     */
    private long lastRewardedVideo = 0;
    /**
     * Activity since the last interstitial, compared with minimumActivityCount before any
     * interstitial is shown.
     */
    private int activityCount = 0;

    public AdsHelper(MobileApp app) {
        this.app = app;
        updateConfiguration();

        // Both objects must exist before getInterstitial is called by the preload and show
        // methods.
        adMobInterstitialAds = new InterstitialAd(app);
        adMobInterstitialIAP = new InterstitialAd(app);
        initializeAppodeal();
    }

    private void initializeAppodeal() {
        // Location check disabled and one named network excluded before initialize; only the
        // interstitial and rewarded video types are initialized.
        Appodeal.disableLocationPermissionCheck();
        Appodeal.disableNetwork(app.getContextActivity(), "cheetah");
        Appodeal.initialize(app.getContextActivity(), APPODEAL_KEY, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);

        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                Log.d(TAG, "onInterstitialLoaded() called with: isPrecache = [" + isPrecache + "]");
                app.getAnalytics().trackEvent("ads", "interstitialAds", "interstitial loaded", 0L);
            }

            @Override
            public void onInterstitialFailedToLoad() {
                Log.d(TAG, "onInterstitialFailedToLoad() called");
                app.getAnalytics().trackEvent("ads", "interstitialAds", "ad failed to load", 0L);
            }

            @Override
            public void onInterstitialShown() {
                Log.d(TAG, "onInterstitialShown() called");
                // Showing an Appodeal interstitial restarts pacing: the delay is measured from
                // now, the activity count starts over, and the AdMob alternation flag is cleared.
                lastInterstitialWasIAP = false;
                lastInterstitial = System.currentTimeMillis();
                activityCount = 0;
                app.getAnalytics().onInterstitialShown();
            }

            @Override
            public void onInterstitialClicked() {
                Log.d(TAG, "onInterstitialClicked() called");
                app.getAnalytics().onInterstitialClicked();
            }

            @Override
            public void onInterstitialClosed() {
                Log.d(TAG, "onInterstitialClosed() called");
                // The remove-ads hint is offered with a session value taken from remote config.
                app.getHints().showHint(HintHelper.HINT_REMOVE_ADS, (int) FirebaseRemoteConfig.getInstance().getLong(FirebaseHelper.CONFIG_HINT_REMOVE_ADS_SESSION));
                app.getAnalytics().trackEvent("ads", "interstitialAds", "ad closed", 0L);

                // Re-cache right away so the next showAppodealInterstitial call can find an ad
                // already loaded.
                Appodeal.cache(app.getContextActivity(), Appodeal.INTERSTITIAL);
            }
        });

        // Initial cache so an interstitial may be ready before the first request.
        Appodeal.cache(app.getContextActivity(), Appodeal.INTERSTITIAL);
    }

    /**
     * True when enabled and the last finished video is older than minimumVideoDelay; with a delay
     * of 180000 and a video finished at time T, this stays false until after T + 180000.
     */
    public boolean canShowRewardedVideo() {
        return rewardedVideosEnabled && lastRewardedVideo < System.currentTimeMillis() - minimumVideoDelay;
    }

    /**
     * Animates the container's top margin from its current value to 0 over
     * UiHelper.ANIMATION_DURATION_SLOW. The container must use RelativeLayout params; a failed
     * cast is caught and logged.
     */
    public void fadeInAdBanner(final View view) {
        try {
            final View adViewContainer = view.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                // Captured once, so each frame interpolates from the margin the animation started
                // at; from -200, halfway gives -200 + 200 * 0.5 = -100.
                final int oldTopMargin = ((RelativeLayout.LayoutParams) adViewContainer.getLayoutParams()).topMargin;

                Animation growAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        if (oldTopMargin < 0) {
                            layoutParams.topMargin = (int) (0 + oldTopMargin + ((0 - oldTopMargin) * interpolatedTime));
                        } else {
                            layoutParams.topMargin = (int) (0 + oldTopMargin + ((0 - oldTopMargin) * interpolatedTime));
                        }
                        adViewContainer.setLayoutParams(layoutParams);
                    }
                };

                growAnimation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(growAnimation);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to fade in ad banner");
            e.printStackTrace();
        }
    }

    /**
     * Animates the top margin from 0 to twice the container's height above the top, moving it out
     * of view; it starts at 0 whatever the current margin is.
     */
    public void fadeOutAdBanner(final View view) {
        try {
            final View adViewContainer = view.findViewById(R.id.adContainer);
            if (adViewContainer != null) {
                // For a measured height of 50, the target is -100, and halfway through the margin
                // is -50; an unmeasured view (height 0) does not move.
                final int newTopMargin = adViewContainer.getMeasuredHeight() * -2;

                Animation growAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adViewContainer.getLayoutParams();
                        layoutParams.topMargin = (int) (newTopMargin * interpolatedTime);
                        adViewContainer.setLayoutParams(layoutParams);
                    }
                };

                growAnimation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                adViewContainer.startAnimation(growAnimation);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to fade out ad banner");
            e.printStackTrace();
        }
    }

    /**
     * Evaluated on every call, so the chosen object follows the current value of
     * lastInterstitialWasIAP and the session count.
     */
    public InterstitialAd getInterstitial() {
        return shouldShowIAPAds()? adMobInterstitialIAP : adMobInterstitialAds;
    }

    public long getMinimumInterstitialDelay() {
        return minimumInterstitialDelay;
    }

    public boolean hasRecentlySeenRewardedVideo() {
        // True within rewardedVideoUnlockDuration of the last finished video; with 1800000 and a
        // finish at T, true until T + 1800000.
        return lastRewardedVideo > System.currentTimeMillis() - rewardedVideoUnlockDuration;
    }

    /**
     * Jumps straight to the end state of fadeOutAdBanner without animating.
     */
    public void hideAdBanner(View view) {
        try {
            View adContainer = view.findViewById(R.id.adContainer);
            if (adContainer != null) {
                int newTopMargin = adContainer.getMeasuredHeight() * -2;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                layoutParams.topMargin = newTopMargin;
                adContainer.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to hide ad banner");
            e.printStackTrace();
        }
    }

    public void incrementActivityCount() {
        activityCount++;
        Log.d(TAG, "Activity count increased to " + activityCount);
    }

    /**
     * Wraps the caller's listener so each event is forwarded to it, with pacing updates, analytics
     * and the next preload added. Nothing is loaded when shouldShowAds is false.
     */
    public void preloadAdMobInterstitial(final AdListener adListener) {
        if (!shouldShowAds()) {
            return;
        }

        try {
            AdListener preloadAdListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Interstitial onAdLoaded");
                    adListener.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.d(TAG, "Interstitial onAdOpened");
                    adListener.onAdOpened();

                    // Toggling makes getInterstitial alternate once the session count is above 5:
                    // false picks the IAP object; it opens, the flag becomes true and the ads
                    // object is picked next.
                    lastInterstitialWasIAP = !lastInterstitialWasIAP;
                    lastInterstitial = System.currentTimeMillis();
                    activityCount = 0;

                    app.getAnalytics().trackEvent("ads", "interstitialAds", "ad opened", 0L);
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "Interstitial onAdClosed");
                    adListener.onAdClosed();

                    // An empty listener gives the forwarding calls of the next preload a target,
                    // since nobody is waiting on it.
                    AdListener adListener = new AdListener() {
                    };
                    // Loading the next interstitial as soon as one closes keeps one ready for the
                    // next showAdMobInterstitial call.
                    preloadAdMobInterstitial(adListener);

                    app.getHints().showHint(HintHelper.HINT_REMOVE_ADS, (int) FirebaseRemoteConfig.getInstance().getLong(FirebaseHelper.CONFIG_HINT_REMOVE_ADS_SESSION));
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d(TAG, "Interstitial onAdFailedToLoad");
                    adListener.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.d(TAG, "Interstitial onAdLeftApplication");
                    adListener.onAdLeftApplication();

                    app.getAnalytics().trackEvent("ads", "interstitialAds", "ad clicked", 0L);
                }
            };

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Listener and load go to whichever object getInterstitial returns at this moment.
            getInterstitial().setAdListener(preloadAdListener);
            getInterstitial().loadAd(adRequest);

            Log.d(TAG, "Preloading interstitial");
        } catch (Exception e) {
            Log.e(TAG, "Unable to preload interstitial");
            e.printStackTrace();
        }
    }

    public void setMinimumInterstitialDelay(long minimumInterstitialDelay) {
        this.minimumInterstitialDelay = minimumInterstitialDelay;
    }

    /**
     * Checks run in order: purchases must be restored first, and ads stay off until then. Then no
     * purchased upgrade, no active unlock code once unlock codes are restored, and at least
     * minimumSessionCount sessions.
     */
    public boolean shouldShowAds() {
        if (!app.getUpgrades().getHasRestoredPurchases()) {
            return false;
        } else if (app.getUpgrades().getHasPurchasedAnUpgrade()) {
            Log.d(TAG, "Upgrades not restored yet");
            return false;
        } else if (app.getUpgrades().getHasRestoredUnlockCodes() && app.getUpgrades().getHasActiveUnlockCode()) {
            Log.d(TAG, "Unlock code is active");
            return false;
        } else if (app.getSessionCount() < minimumSessionCount) {
            Log.d(TAG, "Minimum session count not yet reached");
            return false;
        }
        return true;
    }

    public boolean shouldShowIAPAds() {
        // Sixth session onward, and only when the previous AdMob interstitial did not come from
        // the IAP object.
        return app.getSessionCount() > 5 && lastInterstitialWasIAP != true;
    }

    /**
     * Loads a banner into the layout's adView and fades its container in once loaded; the banner
     * is hidden when ads are not allowed or banners are disabled.
     */
    public void showAdBanner(final View layout) {

        try {
            final AdView adView = (AdView) layout.findViewById(R.id.adView);
            if (adView != null) {
                if (shouldShowAds() && bannersEnabled) {

                    if (showAdBannerAfterInterstitial != true) {
                        // Hides the banner if the last interstitial was under a third of the delay
                        // ago, for example under 300000 ms when the delay is 900000; the request
                        // below still runs.
                        if (System.currentTimeMillis() - lastInterstitial < minimumInterstitialDelay / 3) {
                            Log.d(TAG, "Ad banner requested, but last adMobInterstitialAds was too recent");
                            adView.setVisibility(View.GONE);
                        }
                    }

                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                // The fade-in only starts after an ad has loaded, so an empty
                                // container is not slid into view.
                                fadeInAdBanner(layout);
                            } catch (Exception e) {

                            }
                        }
                    };

                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    adView.setAdListener(adListener);
                    adView.loadAd(adRequest);
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to show ad banner");
            e.printStackTrace();
        }
    }

    public void showAdMobInterstitial() {
        // Gates in order: ads allowed and enabled, enough time since the last interstitial, then
        // enough activity.
        if (shouldShowAds() && interstitialsEnabled) {
            // With a delay of 900000 and a last interstitial at T, calls before T + 900000 only
            // log.
            if (System.currentTimeMillis() - lastInterstitial < minimumInterstitialDelay) {
                Log.d(TAG, "Interstitial requested, but last one was too recent");
            } else if (activityCount < minimumActivityCount) {
                Log.d(TAG, "Interstitial requested, but no recent activity");
            } else {
                try {
                    // A loaded ad is shown immediately; otherwise one is preloaded and shown from
                    // its onAdLoaded callback, so the display may come later.
                    if (getInterstitial().isLoaded()) {
                        getInterstitial().show();
                        // Also set by onAdOpened in the preload listener; setting it here starts
                        // the delay as soon as show is requested.
                        lastInterstitial = System.currentTimeMillis();
                    } else {
                        AdListener adListener = new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                getInterstitial().show();
                                lastInterstitial = System.currentTimeMillis();
                            }
                        };
                        preloadAdMobInterstitial(adListener);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to show interstitial");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same gates as the AdMob path, but never waits for a load: when nothing is cached,
     * this call only starts caching and shows nothing. lastInterstitial is updated by
     * onInterstitialShown.
     */
    public void showAppodealInterstitial() {
        if (shouldShowAds() && interstitialsEnabled) {
            if (System.currentTimeMillis() - lastInterstitial < minimumInterstitialDelay) {
                Log.d(TAG, "Interstitial requested, but last one was too recent");
            } else if (activityCount < minimumActivityCount) {
                Log.d(TAG, "Interstitial requested, but no recent activity");
            } else {
                try {
                    if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                        Appodeal.show(app.getContextActivity(), Appodeal.INTERSTITIAL);
                    } else {
                        Appodeal.cache(app.getContextActivity(), Appodeal.INTERSTITIAL);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to show interstitial");
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "Interstitial requested, but shouldn't show ads");
        }
    }

    /**
     * Every generic interstitial request goes through the Appodeal path.
     */
    public void showInterstitial() {
        showAppodealInterstitial();
    }

    /**
     * Installs callbacks that log, record analytics and then forward each event to the caller, and
     * then shows the video. No pacing gate is applied here. The callbacks are registered again on
     * every call, so the most recent caller receives the events.
     */
    public void showRewardedVideo(final RewardedVideoCallbacks callbacks) {
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded() {
                Log.d(TAG, "onRewardedVideoLoaded() called");
                app.getAnalytics().trackEvent("ads", "rewarded video ads", "video loaded", 0L);
                callbacks.onRewardedVideoLoaded();
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                Log.d(TAG, "onRewardedVideoFailedToLoad() called");
                app.getAnalytics().trackEvent("ads", "rewarded video ads", "video failed to load", 0L);
                callbacks.onRewardedVideoFailedToLoad();
            }

            @Override
            public void onRewardedVideoShown() {
                Log.d(TAG, "onRewardedVideoShown() called");
                app.getAnalytics().onRewardedVideoShown();
                callbacks.onRewardedVideoShown();
            }

            @Override
            public void onRewardedVideoFinished(int amount, String name) {
                Log.d(TAG, "onRewardedVideoFinished() called with: amount = [" + amount + "], name = [" + name + "]");
                app.getAnalytics().onRewardedVideoFinished(name);
                callbacks.onRewardedVideoFinished(amount, name);
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                Log.d(TAG, "onRewardedVideoClosed() called with: finished = [" + finished + "]");
                // The analytics value is 1 for a finished video and 0 for one closed early.
                app.getAnalytics().trackEvent("ads", "rewarded video ads", "video closed", finished ? 1L : 0L);
                // Only finished videos start the unlock window and the delay before the next
                // video.
                if (finished) {
                    lastRewardedVideo = System.currentTimeMillis();
                }
                callbacks.onRewardedVideoClosed(finished);
            }
        });

        Appodeal.show(app.getContextActivity(), Appodeal.REWARDED_VIDEO);
    }

    /**
     * Reads every threshold from remote config, so values are expected in milliseconds where they
     * are compared with System.currentTimeMillis. Calling it again overwrites any value set
     * through setMinimumInterstitialDelay.
     */
    public void updateConfiguration() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        rewardedVideosEnabled = config.getBoolean(FirebaseHelper.CONFIG_REWARDED_VIDEOS_ENABLED);
        rewardedVideoUnlockDuration = config.getLong(FirebaseHelper.CONFIG_REWARDED_VIDEOS_UNLOCK_DURATION);
        minimumVideoDelay = config.getLong(FirebaseHelper.CONFIG_REWARDED_VIDEOS_MINIMUM_DELAY);
        interstitialsEnabled = config.getBoolean(FirebaseHelper.CONFIG_INTERSTITIALS_ENABLED);
        minimumSessionCount = config.getLong(FirebaseHelper.CONFIG_INTERSTITIALS_MINIMUM_SESSION_COUNT);
        minimumActivityCount = config.getLong(FirebaseHelper.CONFIG_INTERSTITIALS_MINIMUM_ACTIVITY_COUNT);
        minimumInterstitialDelay = config.getLong(FirebaseHelper.CONFIG_INTERSTITIALS_MINIMUM_DELAY);
    }

}
