package com.selsator.remotecontrolcollection.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.helper.DatabaseHelper;
import com.selsator.remotecontrolcollection.navigation.NavigationItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import pcserver.PcServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static final String IP = "127.0.0.1";

    private PcServer pc;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The null checks are needed because the direct-object tests never set controller or pc.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (pc != null) {
            pc.stop();
        }
    }

    private MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * A null pin gives an unprotected server. The version lets a test pose as an old server, as 19
     * does for the update hint.
     */
    private MobileApp startAppWithServer(String pin, int version) throws Exception {
        pc = new PcServer("Office PC", version, pin);
        pc.start();
        MobileApp app = (MobileApp) startApp().getApplication();
        // the first scan's broadcast reaches the stand-in, whose answer adds and names the device
        assertTrue(waitUntil(() -> app.getDevices().getDeviceByIP(IP) != null
                && "Office PC".equals(app.getDevices().getDeviceByIP(IP).getName())));
        return app;
    }

    /**
     * Polls up to 300 times, 100 ms apart, for about 30 s in all. Each round idles the main looper
     * so that work posted from network threads runs before the check. It returns false instead of
     * throwing, so callers wrap it in assertTrue.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static ViewGroup openDevicesScreen(MainActivity activity) {
        // The click only queues the fragment change; the idle runs it before the fragment check.
        activity.findViewById(R.id.mainMenuCardDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentContentFragment() instanceof FragmentDevices);
        return activity.findViewById(R.id.devicesContainer);
    }

    private void tapDevice(MainActivity activity) throws InterruptedException {
        ViewGroup list = openDevicesScreen(activity);
        // A discovered device may reach the list some time after the screen opens. Until then the
        // first child is not a DeviceItem.
        assertTrue(waitUntil(() -> list.getChildAt(0) instanceof DeviceItem));
        list.getChildAt(0).performClick();
    }

    @Test
    public void devicesScreenChecksFieldsAddsRemovesAndKeepsDevices() throws Exception {
        MainActivity activity = startApp();
        ViewGroup list = openDevicesScreen(activity);
        EditText name = activity.findViewById(R.id.device_name);
        EditText ip = activity.findViewById(R.id.device_ip);
        View add = activity.findViewById(R.id.mainToolbarActionButton);

        // With an empty name and a blank IP, both fields get their error text. The list keeps its
        // single non-device child, which stands for an empty list.
        name.setText("");
        add.performClick();
        assertEquals(activity.getString(R.string.error_device_name_empty), name.getError().toString());
        assertEquals(activity.getString(R.string.error_device_ip_invalid), ip.getError().toString());
        assertTrue(list.getChildCount() == 1 && !(list.getChildAt(0) instanceof DeviceItem));

        name.setText("Office PC");
        ip.setText(IP);
        add.performClick();
        assertTrue(list.getChildAt(0) instanceof DeviceItem);
        assertEquals("Office PC", ((android.widget.TextView) list.findViewById(R.id.device_item_name)).getText().toString());

        // restart: the device is read back from the database
        controller.pause().stop().destroy();
        // A new activity on the same app storage. The device can only be there if it was saved and
        // loaded again.
        activity = startApp();
        MobileApp app = (MobileApp) activity.getApplication();
        assertEquals("Office PC", app.getDevices().getDeviceByIP(IP).getName());

        list = openDevicesScreen(activity);
        // Tapping the row's edit area removes the device, as the following checks show: the row
        // goes away and the lookup by IP returns null.
        list.findViewById(R.id.device_item_edit_container).performClick();
        // A copy that the lambda can capture, since list is reassigned above.
        ViewGroup finalList = list;
        assertTrue(waitUntil(() -> !(finalList.getChildAt(0) instanceof DeviceItem)));
        assertNull(app.getDevices().getDeviceByIP(IP));
    }

    @Test
    public void discoveryNamesTheServerAndTheDrawerShowsItsStatus() throws Exception {
        MobileApp app = startAppWithServer(null, 21);
        assertNotNull(pc.waitFor("7F 13 02 get server name", 1000));
        Device device = app.getDevices().getDeviceByIP(IP);
        // Accepts any status constant not below STATUS_AVAILABLE, because the start screen may
        // have moved the device further already.
        assertTrue(device.getConnecionStatus() >= ConnectionStatus.STATUS_AVAILABLE);

        // the drawer's row names the server and shows the icon of its current status
        MainActivity activity = (MainActivity) app.getContextActivity();
        ViewGroup drawerDevices = activity.findViewById(R.id.mainNavigationDevicesContainer);
        assertTrue(waitUntil(() -> {
            // Drawer rows are tagged with the device's IP. Icons are compared by the resource they
            // were created from, because two drawables of one resource are separate objects.
            NavigationItem row = drawerDevices.findViewWithTag(IP);
            return row != null && "Office PC".equals(row.getTitle()) && shadowOf(row.getIcon()).getCreatedFromResId()
                    == shadowOf(device.getConnectionIcon(activity)).getCreatedFromResId();
        }));
    }

    @Test
    public void tapConnectsSendsAppInfoAndAnOldServerBringsTheUpdateHint() throws Exception {
        MobileApp app = startAppWithServer(null, 19);
        // the start screen may have connected already: the tap connects once more
        long connects = pc.log().stream().filter(line -> line.startsWith("7F 0A 02 connect")).count();
        tapDevice((MainActivity) app.getContextActivity());
        assertTrue(waitUntil(() -> pc.log().stream().filter(line -> line.startsWith("7F 0A 02 connect")).count() > connects));

        assertNotNull(pc.waitFor("set app name", 5000));
        assertNotNull(pc.waitFor("set app version", 5000));
        assertNotNull(pc.waitFor("set os version text: Android", 5000));
        assertNotNull(pc.waitFor("set device name", 5000));
        Device device = app.getDevices().getDeviceByIP(IP);
        assertTrue(waitUntil(() -> device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED
                && ShadowToast.getTextOfLatestToast() != null));
        // The toast is read only after the status is connected, so it is the connection toast and
        // not an earlier one.
        assertEquals("Office PC connected", ShadowToast.getTextOfLatestToast());

        // the version answer (19, below 20) shows the update hint
        assertTrue(waitUntil(() -> device.getVersion() == 19 && ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> dialog.isShowing() && app.getString(R.string.update_server_required)
                        .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))));
    }

    @Test
    public void pinDialogSendsThePinAndARefusedPinDisconnects() throws Exception {
        MobileApp app = startAppWithServer("1234", 21);
        Device device = app.getDevices().getDeviceByIP(IP);
        tapDevice((MainActivity) app.getContextActivity());

        // the server answers the connect command with "protected": the app asks for the pin
        String pinTitle = app.getString(R.string.devicecs_pin_title);
        assertTrue(waitUntil(() -> findDialog(pinTitle) != null));
        // The pin flag is set from the same "protected" answer that opened the dialog.
        assertTrue(device.isPinProtected());
        AlertDialog pinDialog = findDialog(pinTitle);
        // the next probe's answer raises a disconnected device to available, so the change is recorded
        boolean[] disconnected = {false};
        // The list's own receiver is kept and called from the wrapper, so the list still updates.
        // The OR keeps a seen disconnect even after a later change back to available.
        DeviceChangedReceiver list = device.getChangedReceiver();
        device.setChangedReceiver(() -> {
            disconnected[0] |= device.getConnecionStatus() == ConnectionStatus.STATUS_DISCONNECTED;
            list.onDevicesUpdated();
        });
        ((EditText) shadowOf(pinDialog).getView()).setText("0000");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(pc.waitFor("7F 11 00 set pin text: 0000", 5000));
        // the stand-in refuses the pin, and the app disconnects
        assertNotNull(pc.waitFor("7F 0A 03 disconnect", 5000));
        assertTrue(waitUntil(() -> disconnected[0]));
    }

    @Test
    public void aProbeThatReturnsAfterItsDeviceWasRemovedChangesNothing() {
        MobileApp app = (MobileApp) startApp().getApplication();
        Device device = device(app.getContextActivity(), "10.0.0.9", 0);
        app.getDevices().addDevice(device);
        Command probe = Command.buildReachableCheck(IP, device.getIp());
        app.getDevices().removeDevice(device);

        // A delivered probe for a device that is no longer listed must not add it back or change
        // any entry.
        app.getDeviceDetection().onCommandSent(probe, true);
        assertNull(app.getDevices().getDeviceByIP(device.getIp()));
    }

    /**
     * Returns the first showing AlertDialog whose title matches, or null. Dismissed dialogs stay
     * in Robolectric's list of shown dialogs, so isShowing() is checked.
     */
    private static AlertDialog findDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static Device device(Activity activity, String ip, long lastSeen) {
        Device device = new Device(activity);
        device.setIp(ip);
        device.setName("PC " + ip);
        device.setLastSeen(lastSeen);
        return device;
    }

    @Test
    public void statusFollowsLostAndDeliveredCommands() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Device device = device(activity, IP, 0);
        int[] changes = {0};
        device.setChangedReceiver(() -> changes[0]++);

        // an unknown device is unavailable after its first lost command
        device.addCommandsLost();
        assertEquals(ConnectionStatus.STATUS_UNAVAILABLE, device.getConnecionStatus());
        device.resetCommandsLost();
        assertEquals(ConnectionStatus.STATUS_AVAILABLE, device.getConnecionStatus());
        // an available one only after six in a row
        for (int i = 0; i < 5; i++) {
            device.addCommandsLost();
        }
        assertEquals(ConnectionStatus.STATUS_AVAILABLE, device.getConnecionStatus());
        device.addCommandsLost();
        assertEquals(ConnectionStatus.STATUS_UNAVAILABLE, device.getConnecionStatus());
        // Three changes: unavailable after the first lost command, available after the reset, and
        // unavailable after the sixth lost command in a row. The five lost commands before that
        // change nothing.
        assertEquals(3, changes[0]);

        // a delivered command never demotes a connected device
        device.setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
        device.resetCommandsLost();
        // The reset still leaves STATUS_CONNECTED in place.
        assertEquals(ConnectionStatus.STATUS_CONNECTED, device.getConnecionStatus());
        assertEquals(activity.getString(R.string.status_connected), device.getConnectionStatusText(activity));
    }

    @Test
    public void deviceListKeepsOneDevicePerIpNewestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Devices devices = new Devices();
        devices.addDevice(device(activity, "10.0.0.1", 100000));
        devices.addDevice(device(activity, "10.0.0.2", 200000));
        devices.addDevice(device(activity, "10.0.0.3", 210000));
        // seen within 30 s of each other: the order of adding stays
        assertEquals(Arrays.asList("10.0.0.2", "10.0.0.3", "10.0.0.1"), ips(devices));

        Device replacement = device(activity, "10.0.0.1", 300000);
        devices.addDevice(replacement);
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.3"), ips(devices));
        // Checks object identity: the list holds the new object, not the old one updated with its
        // fields.
        assertTrue(devices.getDeviceByIP("10.0.0.1") == replacement);
    }

    private static ArrayList<String> ips(Devices devices) {
        ArrayList<String> ips = new ArrayList<>();
        for (Device device : devices.getDeviceList()) {
            ips.add(device.getIp());
        }
        return ips;
    }

    @Test
    public void databaseRoundTripRestoresTheListAsSaved() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Device first = device(activity, "10.0.0.1", 5000);
        first.setPin("1234");
        first.setLastSSID("home");
        first.setLastConnected(4000);
        first.setType(Device.TYPE_MAC);
        first.setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
        Device second = device(activity, "10.0.0.2", 6000);

        new DatabaseHelper(activity).setDevices(Arrays.asList(second, first));
        ArrayList<Device> restored = new DatabaseHelper(activity).getAllDevices();
        // Rows come back in the order they were passed in, second before first.
        assertEquals(Arrays.asList("10.0.0.2", "10.0.0.1"), Arrays.asList(restored.get(0).getIp(), restored.get(1).getIp()));
        Device back = restored.get(1);
        // Every field comes back as saved except the connection status, which is restored as
        // STATUS_UNKNOWN even though it was saved as connected.
        assertEquals(Arrays.asList("PC 10.0.0.1", "1234", "home", 5000L, 4000L, Device.TYPE_MAC, ConnectionStatus.STATUS_UNKNOWN),
                Arrays.asList(back.getName(), back.getPin(), back.getLastSSID(), back.getLastSeen(),
                        back.getLastConnected(), back.getType(), back.getConnecionStatus()));

        // saving replaces the whole list
        new DatabaseHelper(activity).setDevices(Arrays.asList(first));
        // Saving one device after two leaves one row, so nothing from the earlier save is kept.
        assertEquals(1, new DatabaseHelper(activity).getAllDevices().size());
    }
}
