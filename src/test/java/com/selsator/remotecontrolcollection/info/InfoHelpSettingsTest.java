package com.selsator.remotecontrolcollection.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.SettingsActivity;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class InfoHelpSettingsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MobileApp app;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (MobileApp) activity.getApplication();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 100 rounds. Each round advances the main looper clock by 100 ms so that delayed
     * UI posts run, then sleeps 50 ms of real time so that network threads can progress. If the
     * condition is still false after the last round (about 5 s of sleep), the final assertTrue
     * fails.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsVersionNetworkAndGrowingCounters() throws Exception {
        // The server is started before any navigation and stopped in finally, so it is shut down
        // even when an assertion fails.
        PcServer pc = new PcServer("Office PC", 21, null);
        pc.start();
        try {
            activity.findViewById(R.id.mainNavigationItemInfo).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The counters are filled asynchronously. Waiting until the sent count is non-empty
            // makes sure the parseLong calls below see a number.
            await(() -> !text(R.id.infoCommandsCountSent).isEmpty());
            assertEquals(DataHelper.getAppVersion(app), text(R.id.infoAppVersion));
            // Accepts either the word unknown in any letter case or a run of digits and dots.
            assertTrue(text(R.id.infoAppIP).matches("(?i)unknown|[0-9.]+"));
            assertTrue(text(R.id.infoAppSSID).length() > 0);
            // Baselines are taken before connecting. The connection must raise both counters above
            // them, which shows that traffic in each direction is counted.
            long sent = Long.parseLong(text(R.id.infoCommandsCountSent));
            long received = Long.parseLong(text(R.id.infoCommandsCountReceived));

            Device device = new Device(activity);
            device.setName("Office PC");
            device.setIp("127.0.0.1");
            device.connect(app);
            await(() -> Long.parseLong(text(R.id.infoCommandsCountSent)) > sent
                    && Long.parseLong(text(R.id.infoCommandsCountReceived)) > received);

            // Under Robolectric the link click only records the started intent, so its data string
            // is what gets checked.
            activity.findViewById(R.id.infoLinksFacebook).performClick();
            assertEquals("https://www.facebook.com/ExamplePage", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            pc.stop();
        }
    }

    @Test
    public void helpItemsStartViewAndSendIntents() {
        activity.findViewById(R.id.mainNavigationItemHelp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.helpFAQ).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://help-site.example/help/faq/?ref=app", view.getDataString());

        activity.findViewById(R.id.helpFeedback).performClick();
        // The started intent carries the send intent in its EXTRA_INTENT extra, so it is unwrapped
        // before the action, type and extras are checked.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{"feedback@help-site.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body must include the app version as DataHelper reports it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(DataHelper.getAppVersion(app)));
    }

    @Test
    public void settingsSetWhatGetSettingReads() {
        activity.findViewById(R.id.mainNavigationItemSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records startActivity, so the captured intent is used to build and set
        // up SettingsActivity by hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> keys = new ArrayList<>();
        int position = -1;
        // Every adapter item is cast to CheckBoxPreference, so another preference type in the list
        // would throw here. The loop also records the position of the update-frequency preference
        // for the click below; if that key is missing, position stays -1.
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckBoxPreference preference = (CheckBoxPreference) adapter.getItem(i);
            keys.add(preference.getKey());
            if (preference.getKey().equals("pref_low_update_frequency")) {
                position = i;
            }
        }
        // The keys are compared in exact order, so adding or reordering preferences changes this
        // test.
        assertEquals(Arrays.asList("pref_low_update_frequency", "pref_low_screen_quality", "pref_haptic_feedback"), keys);

        // The default passed is false, so before the click the setting must be either unset or
        // false.
        assertFalse(DataHelper.getSetting("pref_low_update_frequency", false, app));
        // Clicking the list item toggles the checkbox. getSetting then reads true, which shows the
        // settings screen writes to the same store that DataHelper reads.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        assertTrue(DataHelper.getSetting("pref_low_update_frequency", false, app));
    }
}
