/*
 * Drives the hint dialogs of a started MainActivity. It waits for the first-start help dialog,
 * then asks the app's hint helper to show specific hints and checks which AlertDialog is the
 * latest. Pressing a dialog's positive button dismisses it. Whether a later showHint call builds a
 * new dialog shows whether that hint is remembered after being pressed.
 */
package com.selsator.remotecontrolcollection.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.ShortcutsWatchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    /**
     * Clicks the positive button and then runs the main looper, so any work the click posts has
     * run before the next assertion.
     */
    private void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-looper tasks first, so a dialog queued by showHint is actually shown.
     * Returns the most recent AlertDialog, or null when none has appeared yet.
     */
    private AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstStartHintThenOneTimeHints() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MobileApp app = (MobileApp) controller.get().getApplication();
        // The first-start dialog appears asynchronously, so the test polls with the shared await
        // helper until any dialog exists.
        ShortcutsWatchTest.await(() -> shown() != null);
        assertEquals(app.getString(R.string.help_first_start_title), shadowOf(shown()).getTitle().toString());
        press(shown());

        // a remote hint shows until its button is pressed, then never again
        app.getHints().showHint(HintHelper.HINT_MOUSE_MULTITOUCH);
        AlertDialog mouseHint = shown();
        assertEquals(app.getString(R.string.hint_mouse_multitouch), shadowOf(mouseHint).getMessage().toString());
        press(mouseHint);
        app.getHints().showHint(HintHelper.HINT_MOUSE_MULTITOUCH);
        // The latest dialog is still the same object as the pressed one, so the second request
        // built nothing.
        assertSame(mouseHint, shown());

        // the wifi hint shows every time; session-bound hints wait for their session count
        app.getHints().showHint(HintHelper.HINT_FEEDBACK, app.getSessionCount() + 1);
        assertSame(mouseHint, shown());
        app.getHints().showHint(HintHelper.HINT_WIFI);
        AlertDialog wifiHint = shown();
        press(wifiHint);
        app.getHints().showHint(HintHelper.HINT_WIFI);
        // A different dialog object proves the wifi hint was built again after being pressed.
        assertNotSame(wifiHint, shown());
        controller.pause().stop().destroy();
    }
}
