package com.selsator.remotecontrolcollection.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.ShortcutsWatchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The remotes overview lists and opens remotes (quick items, list rows, drawer rows), back
 * returns to the overview, a locked remote's badge opens the unlock prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotesOverviewTest {

    private MainActivity activity;

    @Test
    public void overviewOpensRemotesAndBackReturns() throws Exception {
        // setup() takes the activity through create, start and resume, so the views exist for the
        // clicks below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        idle();
        FragmentRemotes remotes = (FragmentRemotes) activity.getCurrentContentFragment();
        assertTrue(shown(remotes) instanceof FragmentRemotesOverview);
        ViewGroup list = activity.findViewById(R.id.devicesContainer);
        // The indices below depend on this order: row 2 is the desktop remote, row 5 the shortcuts
        // remote.
        assertEquals(6, list.getChildCount());

        // quick item 2 carries the keyboard's name as its tag
        activity.findViewById(R.id.remote_quick_2).performClick();
        idle();
        assertTrue(shown(remotes) instanceof FragmentKeyboard);
        pressBack();
        assertTrue(shown(remotes) instanceof FragmentRemotesOverview);

        // the list row of the shortcuts remote: the advanced keyboard with its full UI
        list.getChildAt(5).performClick();
        idle();
        assertTrue(shown(remotes) instanceof FragmentKeyboardAdvanced);
        assertEquals(View.VISIBLE, shown(remotes).getView().findViewById(R.id.keyboardCustom).getVisibility());
        pressBack();
        assertTrue(shown(remotes) instanceof FragmentRemotesOverview);

        // the drawer's remote rows (FragmentNavigationMain.showRemote)
        ((ViewGroup) activity.findViewById(R.id.mainNavigationRemotesContainer)).getChildAt(1).performClick();
        idle();
        assertTrue(shown(remotes) instanceof FragmentKeyboard);
        pressBack();
        assertTrue(shown(remotes) instanceof FragmentRemotesOverview);

        // two remotes stacked and the remotes screen focused, as its onResume leaves it: one
        // press closes one remote
        activity.findViewById(R.id.remote_quick_2).performClick();
        idle();
        list.getChildAt(5).performClick();
        idle();
        remotes.getView().requestFocus();
        pressBack();
        assertTrue(shown(remotes) instanceof FragmentKeyboard);
        pressBack();
        assertTrue(shown(remotes) instanceof FragmentRemotesOverview);

        // the desktop remote is locked: its badge opens the unlock prompt
        list.getChildAt(2).findViewById(R.id.remote_item_upgrade_container).performClick();
        ShortcutsWatchTest.await(() -> ShortcutsWatchTest.unlockPromptShows((MobileApp) activity.getApplication()));
        // There is no @After here, so the activity is torn down at the end of the test itself.
        controller.pause().stop().destroy();
    }

    /**
     * The remote currently in mainRemoteFrame; null when the frame holds none.
     */
    private Fragment shown(FragmentRemotes remotes) {
        return remotes.getChildFragmentManager().findFragmentById(R.id.mainRemoteFrame);
    }

    /**
     * A back press is a down and an up. Idling afterwards applies the pop before the caller
     * asserts.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Runs the main looper's queued work, such as fragment transactions. Five rounds give work
     * queued by an earlier round its turn too.
     */
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
