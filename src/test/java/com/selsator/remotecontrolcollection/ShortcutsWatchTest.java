package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.wearable.MessageEvent;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.device.ConnectionStatus;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.remote.FragmentKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import billing.BillingStore;
import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsWatchTest {

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idling and sleeping 50 ms give a condition about 5 seconds to come
        // true; the final assert fails the test if it never does.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** True when the latest dialog is the unlock prompt and it shows. */
    public static boolean unlockPromptShows(MobileApp app) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown yet; only a dialog whose title equals the locked remote
        // string counts.
        return dialog != null && dialog.isShowing()
                && app.getString(R.string.upgrade_remote_locked).equals(shadowOf(dialog).getTitle().toString());
    }

    /** Connects the app to the PC server stand-in on this machine. */
    public static void connect(MainActivity activity) throws InterruptedException {
        Device device = new Device(activity);
        device.setName("Office PC");
        device.setIp("127.0.0.1");
        device.connect((MobileApp) activity.getApplication());
        await(() -> device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED);
    }

    private static boolean showsRemote(MainActivity activity, Class<?> remoteClass) {
        Fragment remotes = activity.getCurrentContentFragment();
        for (Fragment fragment : remotes.getChildFragmentManager().getFragments()) {
            // Only a visible child of the current content fragment counts, so a remote hidden on
            // the back stack is not reported.
            if (remoteClass.isInstance(fragment) && fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shortcutDataOpensThatRemote() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse("rcc://remote/keyboard/"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        await(() -> showsRemote(activity, FragmentKeyboard.class));
        // one step back leads to the overview
        assertEquals(1, activity.getCurrentContentFragment().getChildFragmentManager().getBackStackEntryCount());

        // delivered again to the running activity: the locked media remote asks to be unlocked
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("rcc://remote/media/")));
        await(() -> unlockPromptShows((MobileApp) activity.getApplication()));
        controller.pause().stop().destroy();
    }

    @Test
    public void watchMessagesReachThePc() throws Exception {
        PcServer pc = new PcServer("Office PC", 21, null);
        pc.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MobileApp app = (MobileApp) controller.get().getApplication();
        try {
            connect(controller.get());
            // setupService creates the service through its lifecycle so onMessageReceived can be
            // called directly.
            ListenerService service = Robolectric.setupService(ListenerService.class);
            // a relayed media command needs the media remote: while it is locked, nothing is sent
            service.onMessageReceived(message(CommandsV2.cmd_media_mute));
            await(() -> unlockPromptShows(app));
            // No command beginning 0x80 0x14 may arrive within 1000 ms while the remote is locked.
            assertNull(pc.waitForCommand(1000, (byte) 0x80, (byte) 0x14));

            BillingStore.getInstance().setOwnedForTest("media");
            app.getUpgrades().restorePurchases();
            // restorePurchases unlocks the item whose SKU is "media"; the test also waits for
            // command detection before sending the speech message.
            await(() -> app.getCommandDetection() != null && app.getRemotes().getRemoteById(4).isUnlocked(app));

            byte[] speech = DataHelper.concatenateByteArrays(new byte[]{0x7D, 0x16, 0x00}, DataHelper.encodeUTF8("music next"));
            service.onMessageReceived(message(speech));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(pc.waitForCommand(5000, (byte) 0x80, (byte) 0x14, (byte) 0x03));

            // once media is owned, the relayed message goes to the PC as it is
            service.onMessageReceived(message(CommandsV2.cmd_media_mute));
            shadowOf(Looper.getMainLooper()).idle();
            byte[] sent = pc.waitForCommand(5000, (byte) 0x80, (byte) 0x14, (byte) 0x06);
            // A length of 3 shows that no payload was added.
            assertEquals(3, sent.length);
        } finally {
            // In finally so the activity and the server are stopped even when an assertion fails.
            controller.pause().stop().destroy();
            pc.stop();
        }
    }

    private static MessageEvent message(final byte[] data) {
        // Only the path and the data are given, which is all this test hands to onMessageReceived.
        return new MessageEvent() {
            @Override
            public String getPath() {
                return "/message_path";
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }
}
