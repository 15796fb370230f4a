package com.selsator.remotecontrolcollection.command;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.ShortcutsWatchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import billing.BillingStore;
import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class CommandDetectionTest {

    private PcServer pc;
    private ActivityController<MainActivity> controller;
    private MobileApp app;

    @Before
    public void start() throws Exception {
        // Version 21 and no pin, in the argument order that DevicesTest's startAppWithServer also
        // uses.
        pc = new PcServer("Office PC", 21, null);
        pc.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = (MobileApp) controller.get().getApplication();
        ShortcutsWatchTest.connect(controller.get());
        // say() calls getCommandDetection() directly, so every test needs it to be non-null first.
        ShortcutsWatchTest.await(() -> app.getCommandDetection() != null);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        pc.stop();
    }

    private void say(String speech) {
        // The phrase is passed as the only candidate in the result list.
        app.getCommandDetection().processSpeechResult(Collections.singletonList(speech));
    }

    private void assertMedia(String speech, int action) {
        say(speech);
        // Waits up to 5 s for the two media bytes plus the expected action byte, for example 0x80
        // 0x14 0x04 for "Volume up". The phrase is the failure message.
        assertNotNull(speech, pc.waitForCommand(5000, (byte) 0x80, (byte) 0x14, (byte) action));
    }

    @Test
    public void lockedMediaAsksForUnlockAndSendsNothing() throws Exception {
        say("music next");
        ShortcutsWatchTest.await(() -> ShortcutsWatchTest.unlockPromptShows(app));
        say("Volume Up");
        // Only the two-byte prefix is given, so any media action within 1 s fails the test.
        assertNull(pc.waitForCommand(1000, (byte) 0x80, (byte) 0x14));
    }

    @Test
    public void speechRules() throws Exception {
        // Marking the item owned is not enough: restorePurchases makes the app's upgrades pick it
        // up. The wait on remote 4 holds the phrases back until the unlock has taken effect.
        BillingStore.getInstance().setOwnedForTest("media");
        app.getUpgrades().restorePurchases();
        ShortcutsWatchTest.await(() -> app.getRemotes().getRemoteById(4).isUnlocked(app));

        assertMedia("Volume up", 0x04);
        // media words before volume words, next before previous before pause
        assertMedia("previous next song volume down", 0x03);
        assertMedia("pause the previous track", 0x02);
        assertMedia("pause the music", 0x00);
        // a media phrase without a media action falls back to the volume actions
        assertMedia("music mute", 0x06);
        // whole words only; anything else is typed on the PC
        say("musical nextdoor");
        assertNotNull(pc.waitFor("text: musical nextdoor", 5000));
        say("open notepad");
        assertNotNull(pc.waitFor("text: open notepad", 5000));
    }
}
