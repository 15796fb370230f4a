/*
 * Names the keys of the remote configuration parameters and builds their in-app default values.
 * HintHelper reads the hint title and description keys from FirebaseRemoteConfig by these names,
 * so a key string here must match the parameter name exactly. getDefaults returns a new map on
 * each call, with text taken from the given context's resources. The class is abstract and holds
 * only static members, so it is never instantiated.
 */
package com.selsator.remotecontrolcollection.helper;

import android.content.Context;

import com.selsator.remotecontrolcollection.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class FirebaseHelper {

    /**
     * 15 minutes converted to milliseconds, that is 15 × 60 × 1000 = 900000.
     */
    public static final long CACHE_DURATION = TimeUnit.MINUTES.toMillis(15);

    /**
     * Feature switches whose defaults are Boolean.
     */
    public static final String CONFIG_INTERSTITIALS_ENABLED = "INTERSTITIALS_ENABLED";
    public static final String CONFIG_REWARDED_VIDEOS_ENABLED = "REWARDED_VIDEOS_ENABLED";

    public static final String CONFIG_GET_CODE_FACEBOOK_ENABLED = "GET_CODE_FACEBOOK_ENABLED";
    public static final String CONFIG_GET_CODE_GOOGLE_PLUS_ENABLED = "GET_CODE_GOOGLE_PLUS_ENABLED";
    public static final String CONFIG_GET_CODE_TRANSLATE_ENABLED = "GET_CODE_TRANSLATE_ENABLED";

    /**
     * Each hint has a TITLE and a DESC text key; some also have a SESSION key whose default is an
     * Integer.
     */
    public static final String CONFIG_HINT_EXPERIENCED_USER_TITLE = "HINT_EXPERIENCED_USER_TITLE";
    public static final String CONFIG_HINT_EXPERIENCED_USER_DESC = "HINT_EXPERIENCED_USER_DESC";
    public static final String CONFIG_HINT_EXPERIENCED_USER_SESSION = "HINT_EXPERIENCED_USER_SESSION";

    public static final String CONFIG_HINT_WATCHED_REWARDED_VIDEO_TITLE = "HINT_WATCHED_REWARDED_VIDEO_TITLE";
    public static final String CONFIG_HINT_WATCHED_REWARDED_VIDEO_DESC = "HINT_WATCHED_REWARDED_VIDEO_DESC";

    public static final String CONFIG_HINT_FEEDBACK_TITLE = "HINT_FEEDBACK_TITLE";
    public static final String CONFIG_HINT_FEEDBACK_DESC = "HINT_FEEDBACK_DESC";
    public static final String CONFIG_HINT_FEEDBACK_SESSION = "HINT_FEEDBACK_SESSION";

    public static final String CONFIG_HINT_REMOVE_ADS_TITLE = "HINT_REMOVE_ADS_TITLE";
    public static final String CONFIG_HINT_REMOVE_ADS_DESC = "HINT_REMOVE_ADS_DESC";
    public static final String CONFIG_HINT_REMOVE_ADS_SESSION = "HINT_REMOVE_ADS_SESSION";

    public static final String CONFIG_HINT_FREE_TRIAL_TITLE = "HINT_FREE_TRIAL_TITLE";
    public static final String CONFIG_HINT_FREE_TRIAL_DESC = "HINT_FREE_TRIAL_DESC";
    public static final String CONFIG_HINT_FREE_TRIAL_SESSION = "HINT_FREE_TRIAL_SESSION";

    public static final String CONFIG_HINT_FIRST_START_TITLE = "HINT_FIRST_START_TITLE";
    public static final String CONFIG_HINT_FIRST_START_DESC = "HINT_FIRST_START_DESC";

    /**
     * These delay, duration and count keys have no entry in getDefaults.
     */
    public static final String CONFIG_REWARDED_VIDEOS_MINIMUM_DELAY = "REWARDED_VIDEOS_MINIMUM_DELAY";
    public static final String CONFIG_REWARDED_VIDEOS_UNLOCK_DURATION = "REWARDED_VIDEOS_UNLOCK_DURATION";

    public static final String CONFIG_INTERSTITIALS_MINIMUM_DELAY = "INTERSTITIALS_MINIMUM_DELAY";
    public static final String CONFIG_INTERSTITIALS_MINIMUM_SESSION_COUNT = "INTERSTITIALS_MINIMUM_SESSION_COUNT";
    public static final String CONFIG_INTERSTITIALS_MINIMUM_ACTIVITY_COUNT = "INTERSTITIALS_MINIMUM_ACTIVITY_COUNT";

    /**
     * The double-brace initializer builds an anonymous HashMap subclass that captures context.
     * Values mix Boolean, Integer and String, so each key must be read with a matching type. The
     * text values are resolved in the context's locale at the moment of the call.
     */
    public static Map<String, Object> getDefaults(Context context) {
        return new HashMap<String, Object>() {{

            // configuration
            put(CONFIG_INTERSTITIALS_ENABLED, false);
            // Both ad features default to off.
            put(CONFIG_REWARDED_VIDEOS_ENABLED, false);
            put(CONFIG_GET_CODE_FACEBOOK_ENABLED, true);
            put(CONFIG_GET_CODE_GOOGLE_PLUS_ENABLED, false);
            put(CONFIG_GET_CODE_TRANSLATE_ENABLED, true);

            // experienced user hint
            put(CONFIG_HINT_EXPERIENCED_USER_TITLE, context.getString(R.string.hint_experienced_user_title));
            put(CONFIG_HINT_EXPERIENCED_USER_DESC, context.getString(R.string.hint_experienced_user_desc));
            // An Integer session number, stored next to the hint's text keys.
            put(CONFIG_HINT_EXPERIENCED_USER_SESSION, 7);

            // watched rewarded video hint
            put(CONFIG_HINT_WATCHED_REWARDED_VIDEO_TITLE, context.getString(R.string.hint_watched_rewarded_video_title));
            put(CONFIG_HINT_WATCHED_REWARDED_VIDEO_DESC, context.getString(R.string.hint_watched_rewarded_video_desc));

            // feedback hint
            put(CONFIG_HINT_FEEDBACK_TITLE, context.getString(R.string.hint_feedback_title));
            put(CONFIG_HINT_FEEDBACK_DESC, context.getString(R.string.hint_feedback_desc));
            // The feedback hint's session default is 3, lower than the experienced-user default of
            // 7.
            put(CONFIG_HINT_FEEDBACK_SESSION, 3);

            // remove ads hint
            put(CONFIG_HINT_REMOVE_ADS_TITLE, context.getString(R.string.hint_title));
            put(CONFIG_HINT_REMOVE_ADS_DESC, context.getString(R.string.hint_remove_ads));
            // 9999 sessions, far above the other session defaults of 2, 3 and 7.
            put(CONFIG_HINT_REMOVE_ADS_SESSION, 9999);

            // free trial hint
            put(CONFIG_HINT_FREE_TRIAL_TITLE, context.getString(R.string.hint_title));
            put(CONFIG_HINT_FREE_TRIAL_DESC, context.getString(R.string.hint_free_trial));
            put(CONFIG_HINT_FREE_TRIAL_SESSION, 2);

            // first start hint
            put(CONFIG_HINT_FIRST_START_TITLE, context.getString(R.string.help_first_start_title));
            // The first-start hint has no SESSION key, unlike several of the others.
            put(CONFIG_HINT_FIRST_START_DESC, context.getString(R.string.help_first_start_desc));

        }};
    }

}
