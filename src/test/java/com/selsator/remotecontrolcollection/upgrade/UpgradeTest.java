package com.selsator.remotecontrolcollection.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.BillingStore;
import licence.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Passes the code screen's format check, since it reaches the licence server unlike "abc", but
     * the server still answers it as invalid. unlockRules also stores it as a code that is never
     * confirmed.
     */
    private static final String CODE = "ABCD-1234-EFGH-5678";

    private LicenceServer licence;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MobileApp app;

    @Before
    public void start() throws Exception {
        // The server listens on the port of the licence URL taken from the system property, so the
        // app's requests reach it. Building the URL fails if the property is unset.
        licence = new LicenceServer(new URL(System.getProperty(UpgradeHelper.PROPERTY_LICENCE_URL)).getPort());
        licence.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (MobileApp) activity.getApplication();
        // Unlike the waits wrapped in assertTrue, a restore that never finishes does not fail
        // setup; the test simply goes on after about 500 rounds.
        waitUntil(() -> app.getUpgrades().getHasRestoredPurchases() && app.getUpgrades().getHasRestoredUnlockCodes());
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        licence.stop();
    }

    /**
     * Each round idles the main looper and runs pending fragment transactions, so that posted UI
     * work and fragment switches take effect before the check. It then sleeps 10 ms to let
     * background replies land. It gives up and returns false after 500 rounds, roughly 5 s plus
     * the work done.
     */
    private boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.getSupportFragmentManager().executePendingTransactions();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * This is false when no dialog has been shown yet or the latest one was dismissed.
     * String.valueOf keeps a null message from throwing.
     */
    private boolean latestDialogSays(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && activity.getString(messageId).equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /**
     * The final wait is not asserted, so each caller checks for itself which fragment the card
     * opened.
     */
    private void openUpgradeCard(int cardId) throws InterruptedException {
        activity.getNavigationFrame().findViewById(R.id.mainNavigationItemUpgrade).performClick();
        assertTrue(waitUntil(() -> activity.getCurrentContentFragment() instanceof FragmentUpgrade));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeCardIap).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeCardCode).getVisibility());
        activity.findViewById(cardId).performClick();
        waitUntil(() -> !(activity.getCurrentContentFragment() instanceof FragmentUpgrade));
    }

    @Test
    public void purchaseListShowsPricedItemsAndAPurchaseAnswersUnpaid() throws Exception {
        openUpgradeCard(R.id.upgradeCardIap);
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentUpgradeIap);

        LinearLayout items = activity.findViewById(R.id.upgradesContainer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i).findViewById(R.id.upgrade_get_title)).getText().toString());
            // Every row, not only the first, must show a non-empty price.
            assertFalse(((TextView) items.getChildAt(i).findViewById(R.id.upgrade_get_price)).getText().toString().isEmpty());
        }
        assertEquals(Arrays.asList("Premium", "Desktop", "Presenter", "Media"), titles);

        items.getChildAt(3).performClick();
        assertTrue(waitUntil(() -> latestDialogSays(R.string.error_iap_unpaid)));
        assertFalse(app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app));
    }

    @Test
    public void codeScreenChecksFormatCopiesDeviceIdAndAsksTheLicenceServer() throws Exception {
        openUpgradeCard(R.id.upgradeCardCode);
        EditText code = activity.findViewById(R.id.upgrade_code);
        View submit = activity.findViewById(R.id.mainToolbarActionButton);

        code.setText("abc");
        // A malformed code is rejected on the field itself, before any request is made.
        submit.performClick();
        assertEquals(activity.getString(R.string.error_code_invalid), String.valueOf(code.getError()));

        // The word "deviceid" is handled locally: it copies the device id to the clipboard instead
        // of being sent, so the licence server must have no requests yet.
        code.setText("deviceid");
        submit.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DataHelper.getDeviceId(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(licence.requests().isEmpty());

        code.setText(CODE);
        submit.performClick();
        // A well-formed code goes to the server, and its rejection comes back as a dialog rather
        // than the field error.
        assertTrue(waitUntil(() -> latestDialogSays(R.string.error_code_invalid)));
        // The first request recorded carries the code as typed and this device's id as form-style
        // fields.
        assertEquals("code=" + CODE + "&device=" + DataHelper.getDeviceId(app), licence.requests().get(0));
        assertFalse(app.getUpgrades().getHasActiveUnlockCode());
    }

    @Test
    public void lockedMediaShowsTheUnlockPromptWhoseUnlockOpensUpgrade() throws Exception {
        // Asking to show a locked remote gives the unlock prompt instead of the remote.
        app.showRemote(app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA));
        assertTrue(waitUntil(() -> latestDialogSays(R.string.upgrade_remote_locked_desc)));

        // The prompt's positive button leads to the upgrade screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> activity.getCurrentContentFragment() instanceof FragmentUpgrade));
    }

    @Test
    public void unlockRules() throws Exception {
        UpgradeHelper upgrades = app.getUpgrades();
        Remote premium = upgrades.getPremiumUpgrade();
        Remote desktop = app.getRemotes().getRemoteById(Remote.REMOTE_DESKTOP);
        Remote presenter = app.getRemotes().getRemoteById(Remote.REMOTE_PRESENTER);
        Remote media = app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA);
        assertFalse(premium.isUnlocked(app) || desktop.isUnlocked(app) || media.isUnlocked(app));

        // a stored code counts only when the licence server confirms it again
        DataHelper.setPreference(UpgradeHelper.KEY_UNLOCK_CODE, CODE, app);
        upgrades.restoreUnlockCodes();
        assertFalse(upgrades.getHasActiveUnlockCode() || desktop.isUnlocked(app));
        // A code the server does not confirm is also deleted from the preferences, not merely
        // ignored.
        assertNull(DataHelper.getPreference(UpgradeHelper.KEY_UNLOCK_CODE, app));

        // an owned item unlocks only its own remote
        BillingStore.getInstance().setOwnedForTest("slideshow");
        // Restoring reads the stub's owned list, which now holds only "slideshow".
        upgrades.restorePurchases();
        // Owning any single item is enough to count as having purchased an upgrade.
        assertTrue(presenter.isUnlocked(app) && upgrades.getHasPurchasedAnUpgrade());
        assertFalse(desktop.isUnlocked(app) || media.isUnlocked(app) || premium.isUnlocked(app));

        // premium unlocks every remote
        BillingStore.getInstance().setOwnedForTest("pro");
        upgrades.restorePurchases();
        assertTrue(premium.isUnlocked(app) && desktop.isUnlocked(app) && media.isUnlocked(app));
    }
}
