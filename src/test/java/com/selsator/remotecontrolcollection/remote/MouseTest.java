package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pcserver.PcServer;

/**
 * The mouse remote, connected to the PC server stand-in. The screen is hdpi (1.5 px a dip),
 * so that the pointers' px to dip conversion shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class MouseTest {

    private PcServer pc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View pad;

    @Before
    public void openMouse() throws Exception {
        pc = new PcServer("Office PC", 21, null);
        pc.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MobileApp app = (MobileApp) activity.getApplication();
        Device device = new Device(activity);
        device.setIp("127.0.0.1");
        device.connect(app);
        assertNotNull(pc.waitFor("=> answer: connected", 5000));
        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        idle(0);
        ((ViewGroup) activity.findViewById(R.id.devicesContainer)).getChildAt(Remote.REMOTE_MOUSE).performClick();
        idle(100);
        pad = activity.findViewById(R.id.touch_main);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        pc.stop();
    }

    @Test
    public void padButtonsAndKeyboardReachThePc() {
        assertTrue(((ViewGroup) pad).getChildAt(0) instanceof TouchArea);
        // the remote leaves the activity's title alone
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // Opening the mouse remote shows the multitouch hint as a dialog.
        assertEquals(activity.getString(R.string.hint_mouse_multitouch),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.touch_left).isShown() && activity.findViewById(R.id.touch_right).isShown());

        // one finger drags: pad down, pointer moves, pad up
        touch(pad, MotionEvent.ACTION_DOWN, 30, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 45, 90);
        // Advancing the clock 60 ms lets a pointer update run before the finger lifts.
        idle(60);
        touch(pad, MotionEvent.ACTION_UP, 45, 90);
        assertNotNull(pc.waitFor("7F 14 02 mouse pad action: down", 5000));
        // The point is sent in dip at the moved place: 45,90 px / 1.5 = 30,60.
        assertNotNull(pc.waitFor("7F 14 01 mouse pointers points: 30,60", 5000));
        assertNotNull(pc.waitFor("7F 14 02 mouse pad action: up", 5000));

        // two fingers: both pointers
        touch(pad, MotionEvent.ACTION_DOWN, 150, 150);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 150, 300, 150);
        idle(60);
        touch(pad, MotionEvent.ACTION_UP, 150, 150);
        // 150,150 and 300,150 px divided by 1.5 give 100,100 and 200,100.
        assertNotNull(pc.waitFor("7F 14 01 mouse pointers points: 100,100 200,100", 5000));

        // each button: down, then up of that button
        for (int button : new int[]{R.id.touch_left, R.id.touch_right}) {
            String name = button == R.id.touch_left ? "7F 14 03 mouse left" : "7F 14 04 mouse right";
            touch(activity.findViewById(button), MotionEvent.ACTION_DOWN, 10, 10);
            assertNotNull(pc.waitFor(name + " action: down", 5000));
            touch(activity.findViewById(button), MotionEvent.ACTION_UP, 10, 10);
            assertNotNull(pc.waitFor(name + " action: up", 5000));
        }

        // the keyboard button opens the soft keyboard; typed letters arrive as text
        activity.findViewById(R.id.btn_keyboard).performClick();
        idle(0);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        for (int key : new int[]{KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertNotNull(pc.waitFor("7F 15 01 keyboard text text: h", 5000));
        assertNotNull(pc.waitFor("7F 15 01 keyboard text text: i", 5000));
    }

    @Test
    public void oneFingerScrollsOnlyInTheRightStrip() {
        // 85 % of the width is left of the strip: one pointer
        int outside = pad.getWidth() * 85 / 100;
        touch(pad, MotionEvent.ACTION_DOWN, outside, 30);
        touch(pad, MotionEvent.ACTION_MOVE, outside, 60);
        idle(60);
        touch(pad, MotionEvent.ACTION_UP, outside, 60);
        // y is 60 px / 1.5 = 40, and x is rounded the same way, e.g. 408 px (85 % of 480) becomes
        // 272.
        assertEquals("7F 14 01 mouse pointers points: " + Math.round(outside / 1.5f) + ",40",
                pc.waitFor("points: " + Math.round(outside / 1.5f) + ",40", 5000));

        // 95 % is in the strip: an imaginary second pointer 10 px to the left makes it a scroll
        int inside = pad.getWidth() * 95 / 100;
        touch(pad, MotionEvent.ACTION_DOWN, inside, 30);
        touch(pad, MotionEvent.ACTION_MOVE, inside, 60);
        idle(60);
        touch(pad, MotionEvent.ACTION_UP, inside, 60);
        // E.g. 456 px (95 % of 480) gives 304,40, and the second pointer at 446 px gives 297,40.
        assertNotNull(pc.waitFor("points: " + Math.round(inside / 1.5f) + ",40 " + Math.round((inside - 10) / 1.5f) + ",40", 5000));
    }

    @Test
    public void twoFingersSideBySideTurnTheLinesAsOneFingerBetweenThem() {
        // the first line pivots at 15,15 (its 20 dip cell is 30 px); the fingers are on its row, to the right
        TouchArea area = (TouchArea) ((ViewGroup) pad).getChildAt(0);
        // 82 px is about halfway between the two fingers below, since (75 + 90) / 2 = 82.5, on the
        // pivot's row.
        touch(pad, MotionEvent.ACTION_DOWN, 82, 15);
        touch(pad, MotionEvent.ACTION_MOVE, 82, 15);
        double oneFinger = firstLineAngle(area);
        touch(pad, MotionEvent.ACTION_MOVE, 75, 15, 90, 15);
        double twoFingers = firstLineAngle(area);
        touch(pad, MotionEvent.ACTION_UP, 82, 15);
        // The 0.05 rad tolerance allows for the half-pixel gap between 82 and 82.5.
        assertEquals(oneFinger, twoFingers, 0.05);
    }

    /** The direction (0 to pi) of the first line that the touch area draws. */
    private double firstLineAngle(TouchArea area) {
        // -1 marks that no line has been drawn yet; only the first line counts.
        double[] angle = {-1};
        area.onDraw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (angle[0] < 0) {
                    // Adding 2π and taking the remainder by π folds both directions of a line onto
                    // 0 to π, e.g. −π/2 and π/2 both become π/2.
                    angle[0] = (Math.atan2(stopY - startY, stopX - startX) + 2 * Math.PI) % Math.PI;
                }
            }
        });
        return angle[0];
    }

    /** A touch event with one or two pointers (x, y pairs in px). */
    private void touch(View view, int action, int... xy) {
        // An odd last value is dropped; pointer ids run from 0 to count − 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The action is passed as is, so two pointers arrive in one ACTION_MOVE without a
        // pointer-down event; precision is 1 × 1, with no meta or button state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs the main looper, advancing its clock by the given time (the pointer updates run on it). */
    private void idle(long millis) {
        // idleFor runs the tasks due within the advanced time, and idle() then runs what is due at
        // the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
