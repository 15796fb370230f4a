/*
 * Describes one remote control entry: its id, display texts, icon, store product data and lock
 * flags, plus static lookups that map a REMOTE_* id to an analytics name, a localized title and an
 * icon resource. isUnlocked combines the entry's own flag with app-wide state: an active unlock
 * code, or, for any remote other than the premium one, an unlocked premium upgrade. requestUnlock
 * shows an unlock dialog on the UI thread that either opens the upgrade screen or closes the
 * remote. When the dialog is dismissed, the field is cleared and a free-trial hint is requested.
 * getIndicatorIcon picks the badge for list rows from the same lock state.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.upgrade.FragmentUpgrade;

public class Remote {

    public static final int REMOTE_MOUSE = 0;
    public static final int REMOTE_KEYBOARD = 1;
    public static final int REMOTE_DESKTOP = 2;
    public static final int REMOTE_PRESENTER = 3;
    public static final int REMOTE_MEDIA = 4;
    public static final int REMOTE_SHORTCUTS = 5;
    public static final int REMOTE_BROWSER = 6;
    public static final int REMOTE_VOICE = 7;
    public static final int REMOTE_CUSTOM = 8;
    public static final int REMOTE_PREMIUM = 9;
    public static final int REMOTE_REMOVE_ADS = 10;
    /**
     * Ids without their own case, such as REMOTE_PREMIUM, REMOTE_REMOVE_ADS and REMOTE_OVERVIEW,
     * fall into the default branch of every static lookup below.
     */
    public static final int REMOTE_OVERVIEW = 100;

    private int id;
    private String name;
    private String description;
    private String price;
    /**
     * Stored in millionths of the currency unit; getRevenue divides by 1E6, so 1990000 becomes
     * 1.99.
     */
    private Double priceMicros;
    private String priceCurrencyCode;
    private Drawable icon;
    private String sku;

    /**
     * By default a remote is not premium, is unlocked and is included, unless the setters say
     * otherwise.
     */
    private boolean isPremiumRemote = false;
    private boolean isUnlocked = true;
    private boolean isIncluded = true;

    /**
     * Non-null while a prompt exists; requestUnlock checks it so it does not stack a second
     * prompt.
     */
    private AlertDialog unlockRequestDialog;

    public void requestUnlock(final MobileApp app) {
        if (unlockRequestDialog == null) {
            showUnlockPrompt(app);
        }
    }

    /**
     * Unlike requestUnlock, this builds a new prompt without checking for an existing one.
     */
    public void showUnlockPrompt(final MobileApp app) {
        // The dialog is always built and shown on the ui thread
        app.getContextActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(app.getContextActivity());

                    UpgradeHelper.isTrustedInstallation(app);

                    builder.setTitle(app.getString(R.string.upgrade_remote_locked));
                    builder.setMessage(app.getString(R.string.upgrade_remote_locked_desc));
                    builder.setPositiveButton(app.getString(R.string.dialog_unlock), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // user wants to purchase
                            app.getAnalytics().onUnlockViaPurchaseClicked(getUniversalName());
                            // Dismissing first lets the dismiss listener clear the field and
                            // request the hint; the current remote is then closed before the
                            // upgrade fragment is shown.
                            unlockRequestDialog.dismiss();
                            app.showRemote(null);

                            FragmentUpgrade upgradeFragment = new FragmentUpgrade();
                            ((MainActivity) app.getContextActivity()).showContentFragment(upgradeFragment, true);
                        }
                    });
                    builder.setNegativeButton(app.getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // user don't want to purchase
                            app.showRemote(null);
                        }
                    });

                    // A cancel from Back or a tap outside is treated like "later". Android also
                    // dismisses a canceled dialog, so the dismiss listener runs afterwards.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // user canceled it - same as don't wanting to purchase
                            Log.d("rcc", "Unlock prompt canceled");
                            app.showRemote(null);
                        }
                    });

                    unlockRequestDialog = builder.create();

                    // This runs however the dialog closes. Clearing the field lets requestUnlock
                    // show a new prompt later. The session value from Firebase Remote Config is a
                    // long narrowed to int.
                    unlockRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            Log.d("rcc", "Unlock prompt dismissed");
                            unlockRequestDialog = null;
                            app.getHints().showHint(HintHelper.HINT_FREE_TRIAL, (int) FirebaseRemoteConfig.getInstance().getLong("HINT_FREE_TRIAL_SESSION"));
                        }
                    });

                    // show the dialog
                    unlockRequestDialog.show();
                    app.getAnalytics().onUnlockPromptSeen(getUniversalName());
                } catch (Exception e) {
                    // If the dialog cannot be built or shown, the locked title is shown as a toast
                    // instead.
                    UiHelper.showToast(app.getString(R.string.upgrade_remote_locked), app.getContextActivity());
                    e.printStackTrace();
                }
            }
        });
    }

    public void purchase(MobileApp app) {
        // The sku is passed on as is, including null for remotes without a store product.
        app.getUpgrades().requestPurchase(sku);
    }


    /**
     * An unlocked premium remote gets the unlocked badge and an unlocked included remote gets a
     * transparent drawable. Everything else, including an unlocked remote that is neither premium
     * nor included, gets the locked badge. The application context must be a MobileApp for the
     * cast.
     */
    public Drawable getIndicatorIcon(Activity context) {
        MobileApp app = (MobileApp) context.getApplicationContext();
        if (isUnlocked(app)) {
            if (isPremiumRemote) {
                return context.getResources().getDrawable(R.drawable.navigation_remote_unlocked);
            } else if (isIncluded) {
                return new ColorDrawable(Color.TRANSPARENT);
            }
        }
        return context.getResources().getDrawable(R.drawable.navigation_remote_locked);
    }

    public String getUniversalName() {
        return getUniversalName(id);
    }

    /**
     * Used as the remote label in the analytics calls above. Any id without its own case maps to
     * "overview".
     */
    public static String getUniversalName(int id) {
        switch (id) {
            case REMOTE_MOUSE: {
                return "mouse";
            }

            case REMOTE_KEYBOARD: {
                return "keyboard";
            }

            case REMOTE_DESKTOP: {
                return "desktop";
            }

            case REMOTE_PRESENTER: {
                return "presenter";
            }

            case REMOTE_MEDIA: {
                return "media";
            }

            case REMOTE_SHORTCUTS: {
                return "shortcuts";
            }

            case REMOTE_BROWSER: {
                return "browser";
            }

            case REMOTE_VOICE: {
                return "voice";
            }

            case REMOTE_CUSTOM: {
                return "custom";
            }

            default: {
                return "overview";
            }

        }
    }

    /**
     * Localized title for an id; unknown ids fall back to the app name.
     */
    public static String getName(int id, Context context) {
        switch (id) {
            case REMOTE_MOUSE: {
                return context.getString(R.string.remote_mouse);
            }

            case REMOTE_KEYBOARD: {
                return context.getString(R.string.remote_keyboard);
            }

            case REMOTE_DESKTOP: {
                return context.getString(R.string.remote_desktop);
            }

            case REMOTE_PRESENTER: {
                return context.getString(R.string.remote_presenter);
            }

            case REMOTE_MEDIA: {
                return context.getString(R.string.remote_media);
            }

            case REMOTE_SHORTCUTS: {
                return context.getString(R.string.remote_shortcuts);
            }

            case REMOTE_BROWSER: {
                return context.getString(R.string.remote_browser);
            }

            case REMOTE_VOICE: {
                return context.getString(R.string.remote_voice);
            }

            case REMOTE_CUSTOM: {
                return context.getString(R.string.remote_custom);
            }

            default: {
                return context.getString(R.string.app_name);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Double getRevenue() {
        // Throws NullPointerException when priceMicros was never set, because the Double is
        // unboxed for the division.
        return priceMicros / 1E6;
    }

    public Double getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(Double priceMicros) {
        this.priceMicros = priceMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public boolean isPremiumRemote() {
        return isPremiumRemote;
    }

    public void setPremiumRemote(boolean premiumRemote) {
        isPremiumRemote = premiumRemote;
    }

    /**
     * Checked in order: an active unlock code unlocks everything, and an unlocked premium upgrade
     * unlocks every remote except REMOTE_PREMIUM itself. Only then does the entry's own flag
     * decide. For example, the premium entry without an unlock code returns its own flag.
     */
    public boolean isUnlocked(MobileApp app) {
        if (app.getUpgrades().getHasActiveUnlockCode()) {
            return true;
        } else if (id != REMOTE_PREMIUM && app.getUpgrades().getPremiumUpgrade().isUnlocked(app)) {
            return true;
        } else {
            return isUnlocked;
        }
    }

    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }

    public boolean isIncluded() {
        return isIncluded;
    }

    public void setIncluded(boolean included) {
        isIncluded = included;
    }


    /**
     * Returns a drawable resource id, not a drawable; unknown ids get the launcher icon.
     */
    public static int getIcon(int id) {
        int iconId;
        switch (id) {
            case REMOTE_MOUSE: {
                iconId = R.drawable.remote_mouse;
                break;
            }

            case REMOTE_KEYBOARD: {
                iconId = R.drawable.remote_keyboard;
                break;
            }

            case REMOTE_DESKTOP: {
                iconId = R.drawable.remote_desktop;
                break;
            }

            case REMOTE_PRESENTER: {
                iconId = R.drawable.remote_presenter;
                break;
            }

            case REMOTE_MEDIA: {
                iconId = R.drawable.remote_media;
                break;
            }

            case REMOTE_SHORTCUTS: {
                iconId = R.drawable.remote_shortcuts;
                break;
            }

            case REMOTE_BROWSER: {
                iconId = R.drawable.remote_browser;
                break;
            }

            case REMOTE_VOICE: {
                iconId = R.drawable.remote_voice;
                break;
            }

            case REMOTE_CUSTOM: {
                iconId = R.drawable.remote_custom;
                break;
            }

            default: {
                iconId = R.drawable.ic_launcher;
            }

        }

        return iconId;
    }

}
