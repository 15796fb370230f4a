package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.ConnectionStatus;
import com.selsator.remotecontrolcollection.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import billing.BillingStore;
import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void ownedMediaRemoteSendsMediaCommandsAndVolumeKeys() throws Exception {
        PcServer pc = new PcServer("Office PC", 21, null);
        pc.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MobileApp app = (MobileApp) activity.getApplication();
        try {
            Device device = new Device(activity);
            device.setIp("127.0.0.1");
            device.connect(app);
            // Polls for up to 500 × 10 ms (5 s). The loop does not fail on timeout; a missing
            // connection shows up later as failed waits.
            for (int i = 0; i < 500 && device.getConnecionStatus() != ConnectionStatus.STATUS_CONNECTED; i++) {
                Thread.sleep(10);
            }

            BillingStore.getInstance().setOwnedForTest("media");
            app.getUpgrades().restorePurchases();
            app.showRemote(app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA));
            shadowOf(Looper.getMainLooper()).idle();
            // Running the pending child transactions attaches the media fragment before its view
            // is searched for. The loop keeps the last FragmentMedia found, and remote stays null
            // if there is none.
            activity.getCurrentContentFragment().getChildFragmentManager().executePendingTransactions();
            View remote = null;
            for (androidx.fragment.app.Fragment fragment : activity.getCurrentContentFragment().getChildFragmentManager().getFragments()) {
                remote = fragment instanceof FragmentMedia ? fragment.getView() : remote;
            }
            assertNotNull(remote);
            // With the media remote open, the activity title remains the app name.
            assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

            int[] buttons = {R.id.media_play, R.id.media_prev, R.id.media_next, R.id.media_vol_down,
                    R.id.media_vol_mute, R.id.media_vol_up, R.id.media_launch_player};
            // actions[i] is the third command byte expected for buttons[i], so the two arrays must
            // stay paired by index.
            byte[] actions = {0x00, 0x02, 0x03, 0x05, 0x06, 0x04, 0x07};
            for (int i = 0; i < buttons.length; i++) {
                remote.findViewById(buttons[i]).performClick();
                assertNotNull(pc.waitForCommand(5000, (byte) 0x80, (byte) 0x14, actions[i]));
            }
            remote.findViewById(R.id.media_launch_soundcloud).performClick();
            // The launch button sends a process command as UTF-8 text carrying a web address, not
            // fixed command bytes.
            assertNotNull(pc.waitForCommand(5000, "[cmd_process]http://soundcloud.com".getBytes(StandardCharsets.UTF_8)));

            // the phone's volume keys change the PC's volume (a second time after the buttons)
            assertTrue(remote.isFocused());
            for (int keyCode : new int[]{KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP}) {
                remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
            // The buttons above already sent volume down (05) and volume up (04) once each, so the
            // keys should make a second of each. The loop waits up to 5 s for both counts to reach
            // 2.
            for (int i = 0; i < 500 && (count(pc, "80 14 05") < 2 || count(pc, "80 14 04") < 2); i++) {
                Thread.sleep(10);
            }
            // The check is exactly 2, not at least 2, so a key that sent on both down and up would
            // fail here.
            assertEquals(2, count(pc, "80 14 05"));
            assertEquals(2, count(pc, "80 14 04"));
        } finally {
            controller.pause().stop().destroy();
            pc.stop();
        }
    }

    private static long count(PcServer pc, String command) {
        // Matches log lines by prefix, using the spaced two-digit form of the command bytes, such
        // as "80 14 05".
        return pc.log().stream().filter(line -> line.startsWith(command)).count();
    }
}
