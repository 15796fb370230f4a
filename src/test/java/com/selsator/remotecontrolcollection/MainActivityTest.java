/*
 * Launches MainActivity under Robolectric and checks the start screen: the app finished
 * initializing, the content fragment is FragmentStart, both main menu cards exist, and every
 * drawer entry in the navigation frame is present and clickable.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartShowsStartScreenAndDrawer() {
        // setup() takes the activity through create, start and resume, so the views checked below
        // are already inflated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(((MobileApp) activity.getApplication()).isInitialized);
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentStart);
        assertNotNull(activity.findViewById(R.id.mainMenuCardRemotes));
        assertNotNull(activity.findViewById(R.id.mainMenuCardDevices));
        int[] drawerItems = {R.id.mainNavigationItemDevices, R.id.mainNavigationItemRemotes,
                R.id.mainNavigationItemUpgrade, R.id.mainNavigationItemInfo,
                R.id.mainNavigationItemHelp, R.id.mainNavigationItemSettings};
        for (int item : drawerItems) {
            View view = activity.getNavigationFrame().findViewById(item);
            assertNotNull(view);
            assertTrue(view.hasOnClickListeners());
        }
        // Runs the remaining lifecycle steps so pausing and destroying the activity is exercised
        // too.
        controller.pause().stop().destroy();
    }
}
