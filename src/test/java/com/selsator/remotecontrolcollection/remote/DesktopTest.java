package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import billing.BillingStore;
import pcserver.PcServer;

/**
 * The desktop remote (premium; the tests own it through the billing stand-in), and the
 * unlock prompt of both premium pointer remotes when they are not owned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest {

    /**
     * The ARGB colour expected at the bottom-right pixel of the drawn screen area, which shows the
     * screenshot received from the server.
     */
    static final int STAND_IN_SCREEN = 0xFF1E3A5F;

    /**
     * Set only when open connects, which is why close stops it only when it is non-null.
     */
    PcServer pc;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MobileApp app;

    @After
    public void close() {
        controller.pause().stop().destroy();
        if (pc != null) {
            pc.stop();
        }
    }

    @Test
    public void desktopShowsTheScreenMovesTheCursorAndSendsButtons() throws Exception {
        // open marks the mouse item owned and connects, so a screenshot arrives from the server.
        FragmentDesktop desktop = (FragmentDesktop) open(Remote.REMOTE_DESKTOP, "mouse", true);

        // the stand-in's screenshot is shown
        waitForScreenshot(desktop.screenArea);
        // draw runs the looper before rendering, so the received screenshot is in place when the
        // pixel is read.
        Bitmap screen = draw(desktop.screenArea);
        // The current screenshot keeps its 1920-pixel source width; only its drawing is scaled to
        // the view.
        assertEquals(1920, desktop.screenArea.getScreenshotCurrent().getWidth());
        assertEquals(STAND_IN_SCREEN, screen.getPixel(screen.getWidth() - 1, screen.getHeight() - 1));

        // a drag: pad down, cursor positions, pad up
        View pad = activity.findViewById(R.id.mouseTouchPad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 110);
        // waitFor returns null if the line does not appear within 5000 ms, so each assertNotNull
        // acts as a timeout check.
        assertNotNull(pc.waitFor("7F 14 02 mouse pad action: down", 5000));
        assertNotNull(pc.waitFor("7F 14 00 mouse pointers absolute points:", 5000));
        touch(pad, MotionEvent.ACTION_UP, 120, 110);
        assertNotNull(pc.waitFor("7F 14 02 mouse pad action: up", 5000));

        // buttons: close, windows, show desktop as key codes, switch screen, left and right
        activity.findViewById(R.id.desktopClose).performClick();
        activity.findViewById(R.id.desktopWindows).performClick();
        activity.findViewById(R.id.desktopShowDesktop).performClick();
        activity.findViewById(R.id.desktopSwitchScreen).performClick();
        // Three of the four buttons are sent as key clicks with these codes. The switch-screen
        // button instead asks the server for the next screen, which is checked after the loop.
        for (String key : new String[]{"208", "171", "205"}) {
            assertNotNull(pc.waitFor("7F 15 02 keyboard key key: " + key + " click", 5000));
        }
        assertNotNull(pc.waitFor("80 1B 02 request screen next", 5000));
        // The mouse buttons react to touch down and touch up, not to clicks, and each phase sends
        // its own action line.
        touch(activity.findViewById(R.id.mouseButtonLeft), MotionEvent.ACTION_DOWN, 10, 10);
        assertNotNull(pc.waitFor("7F 14 03 mouse left action: down", 5000));
        touch(activity.findViewById(R.id.mouseButtonLeft), MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(pc.waitFor("7F 14 03 mouse left action: up", 5000));
        touch(activity.findViewById(R.id.mouseButtonRight), MotionEvent.ACTION_DOWN, 10, 10);
        assertNotNull(pc.waitFor("7F 14 04 mouse right action: down", 5000));
        touch(activity.findViewById(R.id.mouseButtonRight), MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(pc.waitFor("7F 14 04 mouse right action: up", 5000));
    }

    @Test
    public void cursorIsSentAsItsPlaceOnTheScreenshotAndStaysOnIt() throws Exception {
        FragmentDesktop desktop = (FragmentDesktop) open(Remote.REMOTE_DESKTOP, "mouse", true);
        ScreenArea area = desktop.screenArea;
        View pad = activity.findViewById(R.id.mouseTouchPad);
        waitForScreenshot(area);
        // An initial draw gives the screen area its laid-out size before the cursor moves.
        draw(area);

        // the cursor starts in the middle and moves 1.75 times as far as the finger
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 100);
        draw(area);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 100);
        draw(area);
        // the screenshot fills the height: 0..32767 spans its scaled width and height
        float scale = (float) area.getHeight() / area.getScreenshotCurrent().getHeight();
        int x = (int) ((area.getWidth() / 2 + 35) * 32767f / (area.getScreenshotCurrent().getWidth() * scale));
        int y = (int) ((area.getHeight() / 2) * 32767f / (area.getScreenshotCurrent().getHeight() * scale));
        assertNotNull(pc.waitFor("7F 14 00 mouse pointers absolute points: " + x + "," + y, 5000));

        // far to the left the screenshot scrolls to its edge and the cursor stops there: 0
        for (int step = 1; step <= 10; step++) {
            touch(pad, MotionEvent.ACTION_MOVE, 120 - step * 100, 100);
            draw(area);
        }
        assertNotNull(pc.waitFor("7F 14 00 mouse pointers absolute points: 0," + y, 5000));
        touch(pad, MotionEvent.ACTION_UP, 0, 100);
    }

    @Test
    public void screenshotAnswerIsDecodedFromItsFifthByte() throws Exception {
        // No connection is made here. The screenshot is injected through processCommand as if it
        // came from 127.0.0.1.
        FragmentDesktop desktop = (FragmentDesktop) open(Remote.REMOTE_DESKTOP, "mouse", false);
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] header = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, (byte) 1);

        // processCommand receives the get-screenshot header followed directly by the PNG bytes.
        app.getNetwork().processCommand(DataHelper.concatenateByteArrays(header, png.toByteArray()), "127.0.0.1");
        // The bitmap is read right after processCommand with no waiting, so the decoding must
        // happen within that call.
        Bitmap shown = desktop.screenArea.getScreenshotNew();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 15));

        // an answer whose image can't be decoded leaves the screen as it was
        app.getNetwork().processCommand(DataHelper.concatenateByteArrays(header, new byte[]{1, 2, 3}), "127.0.0.1");
        // Reference equality: the three undecodable bytes must leave the earlier bitmap object in
        // place, neither replacing it nor clearing it to null.
        assertTrue(desktop.screenArea.getScreenshotNew() == shown);
    }

    @Test
    public void unownedDesktopAndPresenterShowTheUnlockPrompt() {
        // Neither remote is owned here (sku is null), so each open must show a new dialog.
        // Comparing against the dialog that was latest before the click tells the prompt apart
        // from earlier dialogs.
        for (int remote : new int[]{Remote.REMOTE_DESKTOP, Remote.REMOTE_PRESENTER}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            open(remote, null, false);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt != before && prompt.isShowing());
            assertEquals(app.getString(R.string.upgrade_remote_locked), shadowOf(prompt).getTitle().toString());
            // Dismissing with the negative button and idling clears the prompt before the next
            // remote is opened.
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    /**
     * Starts the app as the launcher does, owns the item (sku) through the billing stand-in's test
     * call, connects to the PC server stand-in and opens the remote from the remotes overview.
     */
    Fragment open(int remoteId, String sku, boolean connect) {
        // The activity is built only on the first call, so several open calls in one test reuse
        // the same MainActivity.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            app = (MobileApp) activity.getApplication();
        }
        if (sku != null) {
            // Ownership is set in BillingStore first; restorePurchases then lets the app pick it
            // up before the remote is opened.
            BillingStore.getInstance().setOwnedForTest(sku);
            app.getUpgrades().restorePurchases();
        }
        if (connect) {
            try {
                pc = new PcServer("Office PC", 21, null);
                pc.start();
            } catch (Exception e) {
                // Exceptions from starting the server are rethrown as AssertionError, so open
                // needs no throws clause.
                throw new AssertionError(e);
            }
            Device device = new Device(activity);
            device.setIp("127.0.0.1");
            device.connect(app);
            // open waits for the server to log the connected answer, so the remote opens on a live
            // connection.
            assertNotNull(pc.waitFor("=> answer: connected", 5000));
        }
        // The remotes card exists only on the main menu; when it is not on screen, the click is
        // skipped.
        if (activity.findViewById(R.id.mainMenuCardRemotes) != null) {
            activity.findViewById(R.id.mainMenuCardRemotes).performClick();
            idle();
        }
        ((ViewGroup) activity.findViewById(R.id.devicesContainer)).getChildAt(remoteId).performClick();
        idle();
        FragmentRemotes remotes = (FragmentRemotes) activity.getCurrentContentFragment();
        // The remote fragment lives in the child fragment manager of FragmentRemotes, in the
        // mainRemoteFrame container.
        return remotes.getChildFragmentManager().findFragmentById(R.id.mainRemoteFrame);
    }

    static void waitForScreenshot(ScreenArea area) throws InterruptedException {
        // Polls for up to 200 × 50 ms (10 s) of real time, because the screenshot arrives on a
        // network thread. The looper is not run here.
        for (int i = 0; i < 200 && area.getScreenshotNew() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(area.getScreenshotNew());
    }

    static Bitmap draw(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the looper first so that pending layout applies, then renders the view into a
        // bitmap of its size. A view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both set to now, with no meta state. The event is
        // dispatched straight to the view, so parents get no chance to intercept it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void idle() {
        // Five rounds of idling let work that is posted while idling, such as follow-up fragment
        // transactions, also run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
