/*
 * Holds one remote computer's address, name, PIN and connection state, and runs the client side of
 * connecting to it. connect and disconnect each start a thread. The connect thread marks the
 * device as connecting, asks other connected devices to disconnect, sends the PIN or prompts for
 * one, and sends client details. It then sends a connect command whose outcome sets the final
 * status and the app's current device. Status changes go through setConnecionStatus, which
 * notifies the one DeviceChangedReceiver only on a real change. The PIN dialog runs on the UI
 * thread and shares lastPinPrompt and pinRequestDialog with onPinRequested to limit how often it
 * appears.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.EditText;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.net.InetAddress;
import java.util.Date;

public class Device {

    public static final int TYPE_PHONE = 0;
    public static final int TYPE_TABLET = 1;
    public static final int TYPE_PC = 2;
    public static final int TYPE_MAC = 3;

    /**
     * Milliseconds that must pass since the last prompt before a request in the connecting or
     * connected state opens a new one.
     */
    public static final int PIN_REQUEST_INTERVAL = 3000;
    /**
     * Milliseconds that must pass, while already authenticating, before the prompt is shown again,
     * and only when no dialog is open.
     */
    public static final int PIN_REQUEST_TIMEOUT = 5000;

    private String name;
    private String ip;
    private String pin;
    private String lastSSID;
    /**
     * Stays -1 until setVersion stores a value, so requestUpdate ignores a device whose version is
     * not yet known.
     */
    private int version = -1;
    private int type;
    private int connecionStatus;
    private long lastSeen;
    private long lastConnected;
    /**
     * Milliseconds of the last prompt built or dismissed; it starts at 0, so the first request
     * always passes the interval checks.
     */
    private long lastPinPrompt;
    private boolean isPinProtected;
    private int commandsLost = 0;
    /**
     * Non-null only from building the dialog until its dismissal, which blocks a repeat prompt in
     * onPinRequested.
     */
    private AlertDialog pinRequestDialog;
    private DeviceChangedReceiver changedReceiver;

    /**
     * Runs on whatever thread changed the status, often the connect or disconnect thread, so the
     * receiver cannot assume the UI thread.
     */
    private void onConnectionStatusChanged(){
        Log.d("rcc", "Connection status for " + name + " changed to " + connecionStatus);
        if (changedReceiver != null) {
            changedReceiver.onDevicesUpdated();
        }
    }

    public Device(Activity context){
        setDefaultValues(context);
    }

    /**
     * Every new device starts as an unknown PC with the localized unknown name, which
     * setDefaultName later treats as replaceable.
     */
    private void setDefaultValues(Activity context){
        this.name = context.getString(R.string.devicecs_unknown);
        this.type = TYPE_PC;
        this.connecionStatus = ConnectionStatus.STATUS_UNKNOWN;
        this.lastSeen = 0;
        this.lastConnected = 0;
        this.lastPinPrompt = 0;
        this.isPinProtected = false;
    }

    /**
     * Only TYPE_PC has its own icon; phone, tablet and Mac share the help icon, and an unlisted
     * type falls back to the desktop icon.
     */
    public Drawable getTypeIcon(Activity context) {
        switch(type){
            case TYPE_PHONE:
                return context.getResources().getDrawable(R.drawable.ic_help_black_48dp);
            case TYPE_TABLET:
                return context.getResources().getDrawable(R.drawable.ic_help_black_48dp);
            case TYPE_PC:
                return context.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
            case TYPE_MAC:
                return context.getResources().getDrawable(R.drawable.ic_help_black_48dp);
        }
        return context.getResources().getDrawable(R.drawable.ic_desktop_windows_black_48dp);
    }

    public Drawable getConnectionIcon(Activity context) {
        return ConnectionStatus.getStatusIcon(connecionStatus, context);
    }

    public String getConnectionStatusText(Activity context) {
        return ConnectionStatus.getStatusText(connecionStatus, context);
    }

    /**
     * Accepts any non-empty string that InetAddress.getByName resolves, host names included, so
     * the call may wait on a name lookup; any exception counts as invalid.
     */
    public static boolean isValidServerIp(String serverIp) {
        if (serverIp == null) { return false; }
        if (serverIp.length() < 1) { return false; }
        try {
            InetAddress.getByName(serverIp);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean isValidServerName(String serverName) {
        if (serverName == null) { return false; }
        if (serverName.length() < 1) { return false; }
        return true;
    }

    /**
     * Replaces the name only while it is null or still the default unknown text, so a name the
     * user set survives a later server name reply.
     */
    public void setDefaultName(String name, Application context) {
        if (this.name != null && !this.name.equals(context.getString(R.string.devicecs_unknown))) {
            return;
        }
        this.name = name;
    }

    /**
     * From STATUS_UNKNOWN a single loss marks the device unavailable; otherwise the count must
     * pass 5, so the sixth loss in a row does it.
     */
    public void addCommandsLost(){
        commandsLost++;
        if (connecionStatus == ConnectionStatus.STATUS_UNKNOWN || commandsLost > 5) {
            setConnecionStatus(ConnectionStatus.STATUS_UNAVAILABLE);
        }
    }

    /**
     * An answered probe clears the count and raises only lower-band states to available, leaving a
     * session in progress as it is.
     */
    public void resetCommandsLost(){
        commandsLost = 0;
        if (ConnectionStatus.shouldSetToAvailable(connecionStatus)) {
            setConnecionStatus(ConnectionStatus.STATUS_AVAILABLE);
        }
    }

    /**
     * Returns at once; all network work happens in connectThread, so a UI caller is not blocked.
     */
    public void connect(final MobileApp app){
        Log.d("rcc", "Connecting to " + ip);
        new Thread(){
            public void run() {
                connectThread(app);
            }
        }.start();
    }

    private void connectThread(MobileApp app) {
        try {
            // The first test is redundant with the second; a repeat call is ignored only while
            // connecting or authenticating, so a connected device may reconnect. Test and set are
            // one step, so two calls at once start one handshake.
            synchronized (this) {
                if (connecionStatus != ConnectionStatus.STATUS_CONNECTED && (connecionStatus == ConnectionStatus.STATUS_CONNECTING || connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING)) {
                    // already connecting
                    return;
                }
                setConnecionStatus(ConnectionStatus.STATUS_CONNECTING);
            }

            // disconnect currently connected devices
            for (Device currentDevice : app.getDevices().getDeviceList()) {
                if (currentDevice.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                    currentDevice.disconnect(app);
                }
            }

            // send pin if needed
            if (this.isPinProtected){
                if (this.pin != null){
                    sendPin(app);
                } else {
                    // With no stored PIN this may move the status to authenticating and post the
                    // prompt to the UI thread; the steps below continue without waiting for the
                    // user.
                    onPinRequested(app);
                }
            }

            // send some info about the client to the pc
            sendInfo(app);

            // try to establish a connection
            byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_connect);
            // The connect payload is this device's own address as UTF-8 text.
            byte[] data = DataHelper.encodeUTF8(ip);
            Command initializationCommand = new Command(command, data);
            initializationCommand.setDestination(ip);
            initializationCommand.setPriority((byte) 2);
            boolean hasBeenSent = app.getNetwork().sendCommand(initializationCommand, true);

            // Only the boolean outcome of the send decides the result: success makes the device
            // current and asks for the server version, while failure marks it disconnected and
            // clears the current device.
            if (hasBeenSent) {
                setLastSeen(new Date().getTime());
                // The same timestamp is used, so last seen and last connected match for this
                // connection.
                setLastConnected(lastSeen);
                setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
                app.getDevices().setCurrentDevice(this);
                UiHelper.showToast(getName() + " " + ConnectionStatus.getStatusText(ConnectionStatus.STATUS_CONNECTED, app.getContextActivity()).toLowerCase(), app.getContextActivity());
                requestServerVersion(app);
            } else {
                setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);
                app.getDevices().setCurrentDeviceIP(null);
            }
            // Runs on both outcomes, so a failed attempt still registers the device, reports to
            // analytics and sends the name to the wear side.
            app.getDevices().addDevice(this);
            app.getAnalytics().onDeviceConnected(getName());
            app.sendMessageToWear(MobileApp.MESSAGE_SET_SERVER_NAME + getName());
        } catch (Exception e) {
            Log.e("rcc", "Connection failed: ");
            e.printStackTrace();
            // A failed handshake leaves the device unknown, and neither connecting nor
            // authenticating then blocks a later connect call.
            setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);
        }
    }

    public void disconnect(final MobileApp app){
        Log.d("rcc", "Disconnecting from " + ip);
        new Thread(){
            public void run() {
                disconnectThread(app);
            }
        }.start();
    }

    private void disconnectThread(MobileApp app) {
        try {
            // The current device is cleared even when the check below returns early.
            app.getDevices().setCurrentDeviceIP(null);

            // Only a connected or authenticating device is told to disconnect; any other state,
            // connecting included, returns here with its status unchanged.
            if (connecionStatus != ConnectionStatus.STATUS_CONNECTED && connecionStatus != ConnectionStatus.STATUS_AUTHENTICATING) {
                return;
            }

            setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);

            byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_connection, CommandsV3.cmd_connection_disconnect);
            Command disconnectCommand = new Command(command);
            disconnectCommand.setDestination(ip);
            disconnectCommand.setPriority((byte) 2);
            app.getNetwork().sendCommand(disconnectCommand);

            // Set after the send whatever its outcome, since the result of this send overload is
            // not read.
            setConnecionStatus(ConnectionStatus.STATUS_DISCONNECTED);
            app.getDevices().addDevice(this);
        } catch (Exception e) {
            Log.e("rcc", "Disconnecting failed: ");
            e.printStackTrace();
        }
    }

    public void onPinRequested(final MobileApp app){
        try {
            Log.d("rcc", "On pin requested");
            // First prompt while connecting or connected: with the last prompt at 10000 ms, a
            // request at 12000 is ignored and one at 13001 shows the dialog and moves to
            // authenticating.
            if ((connecionStatus == ConnectionStatus.STATUS_CONNECTED || connecionStatus == ConnectionStatus.STATUS_CONNECTING) && lastPinPrompt < System.currentTimeMillis() - PIN_REQUEST_INTERVAL) {
                lastPinPrompt = System.currentTimeMillis();
                setConnecionStatus(ConnectionStatus.STATUS_AUTHENTICATING);
                showPinPrompt(app);
            } else if (connecionStatus == ConnectionStatus.STATUS_AUTHENTICATING && lastPinPrompt < System.currentTimeMillis() - PIN_REQUEST_TIMEOUT && pinRequestDialog == null) {
                lastPinPrompt = System.currentTimeMillis();
                showPinPrompt(app);
            }
        } catch (Exception e) {
            Log.e("rcc", "Unable to handle pin request");
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread of the app's current Activity, so it can be called from the connect
     * or network threads.
     */
    public void showPinPrompt(final MobileApp app) {
        app.getContextActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(app.getContextActivity());
                builder.setTitle(app.getString(R.string.devicecs_pin_title));
                builder.setMessage(getName() + " " + app.getString(R.string.devicecs_pin_desc));

                // input
                final EditText input = new EditText(app.getContextActivity());

                builder.setView(input);

                // set buttons
                builder.setPositiveButton(app.getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
                { @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPin = input.getText().toString();
                    // The typed text is stored as entered, even if empty, and later connects reuse
                    // it through sendPin.
                    setPin(newPin);
                    // The send blocks until it is done, so it runs on its own thread.
                    new Thread(){
                        public void run() {
                            sendPin(app);
                        }
                    }.start();
                    Log.d("rcc", "Pin set");
                }
                });
                builder.setNegativeButton(app.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // disconnectThread goes ahead only if the status is still authenticating
                        // or connected at that moment.
                        disconnect(app);
                    }
                });

                // The creation time is stamped as well as the dismissal time, so both interval
                // checks count from the latest prompt activity.
                lastPinPrompt = new Date().getTime();
                pinRequestDialog = builder.create();
                pinRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("rcc", "Pin prompt dismissed");
                        lastPinPrompt = new Date().getTime();
                        pinRequestDialog = null;
                    }
                });
                // The dismiss listener is the only place that clears pinRequestDialog, whether the
                // user pressed a button or closed the dialog another way.
                pinRequestDialog.show();
            }
        });
    }

    /**
     * Sends app version, app name, OS version and device name in that order; only the outcome of
     * the last send is returned.
     */
    private boolean sendInfo(final MobileApp app){
        sendAppVersion(app);
        sendAppName(app);
        sendOSVersion(app);
        return sendDeviceName(app);
    }

    /**
     * Uses the boolean send overload at the same priority, 2, as the connect command, with the PIN
     * as UTF-8 text.
     */
    private boolean sendPin(final MobileApp app){
        byte[] commandType = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_pin);
        byte[] data = DataHelper.encodeUTF8(pin);
        Command setPinCommand = new Command(commandType, data);
        setPinCommand.setDestination(ip);
        setPinCommand.setPriority((byte) 2);
        return app.getNetwork().sendCommand(setPinCommand, true);
    }

    /**
     * This and the two sends after it use priority 1 and the send overload whose result is not
     * read.
     */
    private void sendAppVersion(final MobileApp app){
        byte[] commandType = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_version);
        byte[] data = DataHelper.encodeUTF8(DataHelper.getAppVersion(app));
        Command setAppVersionCommand = new Command(commandType, data);
        setAppVersionCommand.setDestination(ip);
        setAppVersionCommand.setPriority((byte) 1);
        app.getNetwork().sendCommand(setAppVersionCommand);
    }

    private void sendAppName(final MobileApp app){
        byte[] commandType = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_app_name);
        byte[] data = DataHelper.encodeUTF8(app.getString(R.string.app_name));
        Command setAppNameCommand = new Command(commandType, data);
        setAppNameCommand.setDestination(ip);
        setAppNameCommand.setPriority((byte) 1);
        app.getNetwork().sendCommand(setAppNameCommand);
    }

    private void sendOSVersion(final MobileApp app){
        byte[] commandType = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_os_version);
        byte[] data = DataHelper.encodeUTF8(DataHelper.getDeviceOs());
        Command setAppOsCommand = new Command(commandType, data);
        setAppOsCommand.setDestination(ip);
        setAppOsCommand.setPriority((byte) 1);
        app.getNetwork().sendCommand(setAppOsCommand);
    }

    private boolean sendDeviceName(final MobileApp app){
        byte[] commandType = CommandsV3.buildCommand(CommandsV3.cmd_set, CommandsV3.cmd_set_device_name);
        byte[] data = DataHelper.encodeUTF8(DataHelper.getDeviceName());
        Command setDeviceNameCommand = new Command(commandType, data);
        setDeviceNameCommand.setDestination(ip);
        setDeviceNameCommand.setPriority((byte) 1);
        return app.getNetwork().sendCommand(setDeviceNameCommand, true);
    }

    private void requestServerVersion(final MobileApp app){
        byte[] command = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_server_version);
        Command getVersionCommand = new Command(command);
        getVersionCommand.setDestination(ip);
        getVersionCommand.setPriority((byte) 1);
        app.getNetwork().sendCommand(getVersionCommand);
    }

    /**
     * Shows the server-update hint once per reported version. For version 4, the key ends in 4 and
     * is set after the first display, so later calls skip the hint until a different version is
     * stored.
     */
    public void requestUpdate(MobileApp app){
        if (version > 0) {
            String hintKey = "pref_has_seen_hint0_" + version;
            boolean hasSeen = DataHelper.getPreference(hintKey, false, app);
            if (!hasSeen) {
                app.getHints().setHasSeenHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED, false);
                app.getHints().showHint(HintHelper.HINT_SERVER_UPDATE_REQUIRED);
                DataHelper.setPreference(hintKey, true, app);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getLastSSID() {
        return lastSSID;
    }

    public void setLastSSID(String lastSSID) {
        this.lastSSID = lastSSID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version, MobileApp app) {
        this.version = version;
        Log.d("rcc", "Server version set to " + version);
        // Only versions below the app's required minimum reach requestUpdate, which itself ignores
        // 0 and below.
        if (version < MobileApp.REQUIRED_SERVER_VERSION) {
            requestUpdate(app);
        }
    }

    public int getConnecionStatus() {
        return connecionStatus;
    }

    /**
     * An equal value returns without notifying, so repeating a status causes no extra update call.
     */
    public void setConnecionStatus(int connecionStatus) {
        if (this.connecionStatus != connecionStatus) {
            this.connecionStatus = connecionStatus;
            onConnectionStatusChanged();
        }
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }

    public boolean isPinProtected() {
        return isPinProtected;
    }

    public void setPinProtected(boolean pinProtected) {
        isPinProtected = pinProtected;
    }

    public int getCommandsLost() {
        return commandsLost;
    }

    public void setCommandsLost(int commandsLost) {
        this.commandsLost = commandsLost;
    }

    public DeviceChangedReceiver getChangedReceiver() {
        return changedReceiver;
    }

    public void setChangedReceiver(DeviceChangedReceiver changedReceiver) {
        this.changedReceiver = changedReceiver;
    }
}
