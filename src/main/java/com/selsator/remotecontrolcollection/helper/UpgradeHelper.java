package com.selsator.remotecontrolcollection.helper;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.network.NetworkHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import billing.BillingStore;

/**
 * Purchases (premium, remove ads and single remotes, through the billing store), unlock codes
 * (checked by the licence server) and the installation source.
 */
public class UpgradeHelper {

    public static final String TAG = "rcc_upgrades";

    /**
     * The licence server's address is a setting (system property), so that runs on one machine
     * can point it at 127.0.0.1.
     */
    public static final String PROPERTY_LICENCE_URL = "rcc.licence.url";
    public static final String LICENCE_URL_DEFAULT = "https://licence.controller-app.example/activate";

    /**
     * Answers of the licence server, as FragmentUpgradeCode shows them ("code_result").
     */
    public static final int CODE_RESULT_EXPIRED = 1;
    public static final int CODE_RESULT_TRIAL_ACTIVATED = 5;
    public static final int CODE_RESULT_PRO_ACTIVATED = 7;
    public static final int CODE_RESULT_UNKNOWN_ERROR = 8;

    public static final String KEY_UNLOCK_CODE = "unlock_code";

    /**
     * Four groups of four letters or digits, such as ABCD-1234-EFGH-5678.
     */
    private static final Pattern UNLOCK_CODE_PATTERN = Pattern.compile("[A-Za-z0-9]{4}(-[A-Za-z0-9]{4}){3}");

    /**
     * The Play Store and its feedback package are the only installers counted as trusted.
     */
    private static final List<String> TRUSTED_INSTALLERS = Arrays.asList("com.android.vending", "com.google.android.feedback");

    private MobileApp app;

    private Remote premiumUpgrade;
    private Remote removeAdsUpgrade;

    private boolean hasRestoredPurchases = false;
    private boolean hasPurchasedAnUpgrade = false;
    private boolean hasRestoredUnlockCodes = false;

    private String currentUnlockCode;
    private long currentUnlockCodeExpiry = 0;

    public UpgradeHelper(MobileApp app) {
        this.app = app;
    }

    public boolean isBillingSupported() {
        return BillingStore.getInstance().isBillingSupported();
    }

    /**
     * Asks the store to buy an item; an item that is not paid stays locked and the user is told.
     */
    public void requestPurchase(String sku) {
        int result = BillingStore.getInstance().purchase(sku);
        Log.d(TAG, "Purchase of " + sku + " answered " + result);
        if (result == BillingStore.RESULT_OK) {
            // After a purchase, owned items are read again, so the new item unlocks the same way
            // as at start.
            restorePurchases();
        } else if (result == BillingStore.RESULT_UNPAID) {
            UiHelper.showDialog(app.getString(R.string.dialog_error), app.getString(R.string.error_iap_unpaid), app.getContextActivity());
        } else {
            UiHelper.showDialog(app.getString(R.string.dialog_error), app.getString(R.string.error_iap_unavailable), app.getContextActivity());
        }
    }

    /**
     * Reads prices and owned items from the store: each owned item unlocks its own remote or
     * upgrade.
     */
    public void restorePurchases() {
        BillingStore store = BillingStore.getInstance();
        List<Remote> items = getPurchasableItems();
        for (Remote item : items) {
            Long priceMicros = store.getPriceMicros(item.getSku());
            // An item with no store price keeps the price fields it had.
            if (priceMicros != null) {
                item.setPrice(store.getFormattedPrice(item.getSku()));
                item.setPriceMicros(priceMicros.doubleValue());
                item.setPriceCurrencyCode(BillingStore.CURRENCY_CODE);
            }
        }

        // A SKU shared by several items unlocks all of them, and owned SKUs that match no item are
        // ignored.
        for (String sku : store.getOwnedSkus()) {
            for (Remote item : items) {
                if (sku.equals(item.getSku())) {
                    Log.d(TAG, "Restored purchase: " + sku);
                    // This only ever unlocks; an item no longer owned is not locked again here.
                    item.setUnlocked(true);
                    hasPurchasedAnUpgrade = true;
                }
            }
        }
        // This is set even when nothing is owned, so it means the read was done, not that
        // something was found.
        hasRestoredPurchases = true;
    }

    private List<Remote> getPurchasableItems() {
        List<Remote> items = new ArrayList<>();
        if (premiumUpgrade != null) {
            items.add(premiumUpgrade);
        }
        if (removeAdsUpgrade != null) {
            items.add(removeAdsUpgrade);
        }
        // Before the remotes are loaded, only the two upgrades are offered.
        if (app.getRemotes() != null) {
            for (Remote remote : app.getRemotes().getRemotesList()) {
                if (remote.getSku() != null) {
                    items.add(remote);
                }
            }
        }
        return items;
    }

    /**
     * A format check only; whether a code is valid is for the licence server to tell.
     */
    public static boolean isValidUnlockCode(String code) {
        return code != null && UNLOCK_CODE_PATTERN.matcher(code.trim()).matches();
    }

    /**
     * Sends the code with this device's id to the licence server and answers the handler with the
     * result ("code_result") on the handler's thread.
     */
    public void activateUnlockCode(final String code, final Handler handler) {
        // The licence request runs off the caller's thread, and the result goes back through the
        // handler.
        new Thread() {
            @Override
            public void run() {
                int result = applyLicenceAnswer(code, requestLicence(code));
                if (result == CODE_RESULT_PRO_ACTIVATED || result == CODE_RESULT_TRIAL_ACTIVATED) {
                    app.getAnalytics().onUnlockCodeActivated(code);
                }
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putInt("code_result", result);
                message.setData(data);
                handler.sendMessage(message);
            }
        }.start();
    }

    private String requestLicence(String code) {
        try {
            String url = System.getProperty(PROPERTY_LICENCE_URL, LICENCE_URL_DEFAULT)
                    + "?code=" + URLEncoder.encode(code.trim(), "UTF-8")
                    + "&device=" + URLEncoder.encode(DataHelper.getDeviceId(app), "UTF-8");
            return NetworkHelper.getWebRequest(url);
        } catch (Exception e) {
            Log.w(TAG, "Licence server not reachable", e);
            return null;
        }
    }

    /**
     * Reads the licence server's answer to a code: "result" or "result;expiry" (expiry in
     * milliseconds since 1970). Only an activation that has not expired makes the code active.
     * No answer, or one that can't be read, is an unknown error.
     */
    private int applyLicenceAnswer(String code, String answer) {
        int result;
        long expiry = 0;
        try {
            // An answer of "7" with no expiry gives expiry 0, so the activation comes back as
            // CODE_RESULT_EXPIRED.
            String[] parts = answer.trim().split(";");
            result = Integer.parseInt(parts[0].trim());
            if (parts.length > 1) {
                expiry = Long.parseLong(parts[1].trim());
            }
        } catch (Exception e) {
            return CODE_RESULT_UNKNOWN_ERROR;
        }

        if (result == CODE_RESULT_PRO_ACTIVATED || result == CODE_RESULT_TRIAL_ACTIVATED) {
            // An expiry equal to now already counts as expired, matching the strict check in
            // getHasActiveUnlockCode.
            if (expiry <= System.currentTimeMillis()) {
                return CODE_RESULT_EXPIRED;
            }
            currentUnlockCode = code.trim();
            currentUnlockCodeExpiry = expiry;
            DataHelper.setPreference(KEY_UNLOCK_CODE, currentUnlockCode, app);
        }
        // Other results are returned as they are and leave the current code unchanged.
        return result;
    }

    /**
     * A code that was activated before is checked again with the licence server; it is active
     * again only if the server confirms it, and it is forgotten if the server refuses it.
     */
    public void restoreUnlockCodes() {
        String storedCode = DataHelper.getPreference(KEY_UNLOCK_CODE, app);
        if (storedCode != null) {
            // Unlike activateUnlockCode, this calls the licence server on the caller's thread.
            int result = applyLicenceAnswer(storedCode, requestLicence(storedCode));
            Log.d(TAG, "Restored unlock code answered " + result);
            // An unknown error, such as no network, keeps the stored code so that an offline start
            // does not lose it. Expired codes and any other answer delete it.
            if (result != CODE_RESULT_PRO_ACTIVATED && result != CODE_RESULT_TRIAL_ACTIVATED
                    && result != CODE_RESULT_UNKNOWN_ERROR) {
                DataHelper.deletePreference(KEY_UNLOCK_CODE, app);
            }
        }
        // This is set even when no code was stored.
        hasRestoredUnlockCodes = true;
    }

    public boolean getHasActiveUnlockCode() {
        // The expiry is compared on every call, so a code stops counting at its expiry without
        // asking the server again.
        return currentUnlockCode != null && currentUnlockCodeExpiry > System.currentTimeMillis();
    }

    public void removeCurrentUnlockCode() {
        currentUnlockCode = null;
        currentUnlockCodeExpiry = 0;
        DataHelper.deletePreference(KEY_UNLOCK_CODE, app);
    }

    /**
     * Nothing in the app tells what this check looks for, so it unlocks nothing.
     */
    public void checkForJames() {
        Log.d(TAG, "No further checks");
    }

    private static String getInstaller(Application application) {
        try {
            return application.getPackageManager().getInstallerPackageName(application.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    public void validateInstallationSource() {
        String installer = getInstaller(app);
        // String.valueOf turns a null installer into "null", so the property is always set.
        app.getAnalytics().setUserProperty("installer", String.valueOf(installer));
        if (installer == null || !TRUSTED_INSTALLERS.contains(installer)) {
            Log.w(TAG, "Installed from an untrusted source: " + installer);
        }
    }

    /**
     * True if a trusted store installed the app; otherwise the untrusted source hint shows.
     */
    public static boolean isTrustedInstallation(MobileApp app) {
        String installer = getInstaller(app);
        boolean trusted = installer != null && TRUSTED_INSTALLERS.contains(installer);
        if (!trusted) {
            // The hint is requested on every call that finds an untrusted installer.
            app.getHints().showHint(HintHelper.HINT_PIRATED);
        }
        return trusted;
    }

    /**
     * Remotes that only the full app has; the user is told where to get them.
     */
    public ArrayList<Remote> getNotIncludedRemotes() {
        ArrayList<Remote> notIncludedRemotes = new ArrayList<>();
        for (Remote remote : app.getRemotes().getRemotesList()) {
            if (!remote.isIncluded()) {
                notIncludedRemotes.add(remote);
            }
        }
        // The hint appears only when at least one remote is missing.
        if (!notIncludedRemotes.isEmpty()) {
            app.getHints().showHint(HintHelper.HINT_AVAILABLE_IN_RCC);
        }
        return notIncludedRemotes;
    }

    public void showInStore() {
        openStorePage(app.getPackageName());
    }

    public void getRemoteControlCollection() {
        openStorePage(MobileApp.PACKAGE_RCC);
    }

    private void openStorePage(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            app.getContextActivity().startActivity(intent);
        } catch (Exception e) {
            // Without an app that handles market: links, startActivity throws and the store's web
            // page opens instead.
            NetworkHelper.openWebsite("https://play.google.com/store/apps/details?id=" + packageName, app.getContextActivity());
        }
    }

    public Remote getPremiumUpgrade() {
        return premiumUpgrade;
    }

    public void setPremiumUpgrade(Remote premiumUpgrade) {
        this.premiumUpgrade = premiumUpgrade;
    }

    public void setRemoveAdsUpgrade(Remote removeAdsUpgrade) {
        this.removeAdsUpgrade = removeAdsUpgrade;
    }

    public boolean getHasRestoredPurchases() {
        return hasRestoredPurchases;
    }

    public boolean getHasPurchasedAnUpgrade() {
        return hasPurchasedAnUpgrade;
    }

    public boolean getHasRestoredUnlockCodes() {
        return hasRestoredUnlockCodes;
    }
}
