/*
 * Tests the keyboard and shortcuts remotes and KeyboardListener against a local PcServer. Before
 * each test, connect starts the server, builds MainActivity and connects it through
 * ShortcutsWatchTest.connect; stop tears both down afterwards. Remotes are opened by id through
 * MobileApp.showRemote, and keys are pressed with synthetic touches or clicks. Results are read
 * from the server log with waitFor or counted with count. The listener tests call onKey directly
 * and check both its return value and what reaches the server.
 */
package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.ShortcutsWatchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pcserver.PcServer;

/**
 * The keyboard and shortcuts remotes against the PC server stand-in, and the rules
 * of KeyboardListener.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private PcServer pc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MobileApp app;

    @Before
    public void connect() throws Exception {
        pc = new PcServer("Office PC", 21, null);
        pc.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (MobileApp) activity.getApplication();
        ShortcutsWatchTest.connect(activity);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        pc.stop();
    }

    @Test
    public void keyboardSendsTextAndKeysAndLatchesShift() {
        // Remote id 1 opens the keyboard remote.
        openRemote(1);
        // typed text (the soft keyboard hands over whole words) arrives as text
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hello", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        assertNotNull(pc.waitFor("keyboard text text: hello", 5000));

        // tap sends a down and then an up 50 ms later, so each key must produce separate down and
        // up lines rather than a click.
        for (int id : new int[]{R.id.keyboardTab, R.id.keyboardUp, R.id.keyboardReturn}) {
            tap(id);
        }
        for (int code : new int[]{KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER}) {
            assertNotNull(pc.waitFor("key: " + code + " down", 5000));
            assertNotNull(pc.waitFor("key: " + code + " up", 5000));
        }

        // Shift stays down after the first tap and is released by the second
        tap(R.id.keyboardShift);
        assertNotNull(pc.waitFor("key: 59 down", 5000));
        // The short 500 ms timeout is expected to return null, because no release may be sent
        // after the first Shift tap.
        assertNull(pc.waitFor("key: 59 up", 500));
        tap(R.id.keyboardShift);
        assertNotNull(pc.waitFor("key: 59 up", 5000));

        // a press that a parent view takes over ends in cancel, which releases the key as well
        View key = activity.findViewById(R.id.keyboardDown);
        long time = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertNotNull(pc.waitFor("key: " + KeyEvent.KEYCODE_DPAD_DOWN + " up", 5000));
    }

    @Test
    public void closedKeyboardLeavesNoLayoutListener() {
        // Clearing the remote first and idling lets the layout-listener count settle, so the
        // baseline excludes listeners left over from setup.
        app.showRemote(null);
        idle();
        int before = layoutListeners();
        openRemote(1);
        app.showRemote(null);
        idle();
        // Equal counts mean closing the keyboard remote removed every global layout listener it
        // added.
        assertEquals(before, layoutListeners());
    }

    @Test
    public void shortcutsRemoteSendsClicksAndBackReturnsToOverview() {
        // Remote id 5 opens the shortcuts remote.
        openRemote(5);
        for (int id : new int[]{R.id.keyboardCopy, R.id.keyboardF5, R.id.keyboardC1}) {
            activity.findViewById(id).performClick();
        }
        // Each shortcut button sends a single click line instead of a down and up pair. F5 goes as
        // its Android key code, while the other two go as the numbers shown.
        assertNotNull(pc.waitFor("key: 201 click", 5000));
        assertNotNull(pc.waitFor("key: " + KeyEvent.KEYCODE_F5 + " click", 5000));
        assertNotNull(pc.waitFor("key: 221 click", 5000));

        // A full back press (down then up) must pop the shortcuts remote and leave the overview
        // fragment in the remote frame.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        FragmentRemotes remotes = (FragmentRemotes) activity.getCurrentContentFragment();
        assertTrue(remotes.getChildFragmentManager().findFragmentById(R.id.mainRemoteFrame) instanceof FragmentRemotesOverview);
    }

    @Test
    public void listenerSendsSpecialKeysAsCodesAndTextAsStrings() {
        // The listener is created on its own and not attached to a view; its sends still reach the
        // server through the app's connection.
        KeyboardListener listener = new KeyboardListener(app);
        View view = new View(activity);
        // only key-up sends; special keys and F keys go as clicks of their code
        assertFalse(listener.onKey(view, KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)));
        assertFalse(listener.onKey(view, KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)));
        listener.onKey(view, KeyEvent.KEYCODE_F12, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F12));
        listener.onKey(view, KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        assertNotNull(pc.waitFor("key: " + KeyEvent.KEYCODE_TAB + " click", 5000));
        assertNotNull(pc.waitFor("key: " + KeyEvent.KEYCODE_F12 + " click", 5000));
        assertNotNull(pc.waitFor("keyboard text text: q", 5000));
        // Exactly one Tab line in the log proves that the key-down sent nothing.
        assertEquals(1, count("key: " + KeyEvent.KEYCODE_TAB + " "));
    }

    @Test
    public void listenerPassesVolumeKeysOnUnlessMapped() {
        KeyboardListener listener = new KeyboardListener(app);
        View view = new View(activity);
        // The same two events are reused, so only the mapping changes between the unmapped and
        // mapped checks.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Without a mapping, the volume keys and Caps Lock return false and are left for the
        // system to handle.
        assertFalse(listener.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, down));
        assertFalse(listener.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, up));
        assertFalse(listener.onKey(view, KeyEvent.KEYCODE_CAPS_LOCK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPS_LOCK)));

        // Once command bytes are set for volume up, both down and up are consumed. Only one volume
        // command is sent, and no keyboard lines appear.
        listener.setVolumeUpCommandData(new byte[]{(byte) 0x80, 0x14, 0x04});
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, down));
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, up));
        assertNotNull(pc.waitFor("media volume up", 5000));
        assertEquals(1, count("media volume up"));
        assertEquals(0, count("keyboard"));
    }

    private void openRemote(int id) {
        app.showRemote(app.getRemotes().getRemoteById(id));
        idle();
    }

    private void tap(int id) {
        View key = activity.findViewById(id);
        long time = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private int layoutListeners() {
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // ViewTreeObserver has no public listener count, so its private list is read by
        // reflection. A null list counts as zero listeners.
        Object listeners = ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    private int count(String text) {
        int found = 0;
        // Counts every log line that contains the text, so repeated sends show up as a higher
        // number.
        for (String line : pc.log()) {
            found += line.contains(text) ? 1 : 0;
        }
        return found;
    }

    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
