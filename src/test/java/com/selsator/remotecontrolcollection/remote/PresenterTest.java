package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The presenter remote (premium; owned through the billing stand-in), connected to the PC
 * server stand-in. Its unlock prompt is tested with the desktop's (DesktopTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenterTest {

    /**
     * Borrows DesktopTest's setup and helpers instead of repeating them; its activity and pc
     * fields are read directly below.
     */
    private final DesktopTest remote = new DesktopTest();

    @After
    public void close() {
        // Tears down the activity and the server that open started, so the next test can start its
        // own.
        remote.close();
    }

    @Test
    public void presenterSendsSlideKeysPointerAndVolumeKeys() throws Exception {
        remote.open(Remote.REMOTE_PRESENTER, "slideshow", true);

        // the volume keys step through the slides as DPAD down and up
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP}) {
            remote.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            remote.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertNotNull(remote.pc.waitFor("7F 15 02 keyboard key key: 20 click", 5000));
        assertNotNull(remote.pc.waitFor("7F 15 02 keyboard key key: 19 click", 5000));

        // next and previous (the same keys), pause, mute, switch screen
        for (int button : new int[]{R.id.presenterNext, R.id.presenterPrevious, R.id.presenterPause,
                R.id.presenterMute, R.id.presenterSwitchScreen}) {
            remote.activity.findViewById(button).performClick();
        }
        assertNotNull(remote.pc.waitFor("7F 15 01 keyboard text text: b", 5000));
        assertNotNull(remote.pc.waitFor("80 14 06 media mute", 5000));
        assertNotNull(remote.pc.waitFor("80 1B 02 request screen next", 5000));
        // Next and previous send the same keys as volume down and up, so one waitFor match can't
        // tell whose key arrived. Each key must therefore appear twice in the log. The loop polls
        // every 50 ms, up to 100 times (about 5 s), and stops once it has counted two.
        for (String key : new String[]{"key: 20 click", "key: 19 click"}) {
            long count = 0;
            for (int i = 0; i < 100 && count < 2; i++) {
                Thread.sleep(50);
                count = remote.pc.log().stream().filter(line -> line.contains(key)).count();
            }
            assertEquals(2, count);
        }

        // the pointer: down and up differ
        View screen = remote.activity.findViewById(R.id.presenterScreenContainer);
        DesktopTest.touch(screen, MotionEvent.ACTION_DOWN, 50, 50);
        // The press and the release must arrive as separate actions, not as one click.
        assertNotNull(remote.pc.waitFor("7F 16 presenter pointer action: down", 5000));
        DesktopTest.touch(screen, MotionEvent.ACTION_UP, 50, 50);
        assertNotNull(remote.pc.waitFor("7F 16 presenter pointer action: up", 5000));
    }
}
