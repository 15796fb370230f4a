/*
 * Finds remote computers and tracks whether known ones still answer. A background loop sends a
 * multicast reachability check plus one check to each listed device, then sleeps for scanInterval.
 * The object also registers as a command receiver, so server replies that name a device add or
 * rename it, and connection replies change its status. Results of the per-device checks come back
 * through onCommandSent, which feeds each Device's lost-command count. startScanning and
 * stopScanning only set flags, and the loop exits at its next wake-up.
 */
package com.selsator.remotecontrolcollection.device;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;

import java.util.Date;

public class DeviceDetection implements CommandReceiver {

    MobileApp app;

    /**
     * Both flags are volatile because the caller's thread and the scan thread read and write them.
     */
    private volatile boolean shouldScan = false;
    private volatile boolean isScanning = false;
    /**
     * Milliseconds between passes; the loop reads it at each sleep, so a change applies from the
     * next one.
     */
    private int scanInterval = SCAN_INTERVAL_NORMAL;

    public static final int SCAN_INTERVAL_FAST = 5000;
    public static final int SCAN_INTERVAL_NORMAL = 10000;
    public static final int SCAN_INTERVAL_SLOW = 30000;

    public DeviceDetection(MobileApp app) {
        this.app = app;
    }

    public void startScanning() {
        shouldScan = true;
        app.getNetwork().addCommandReceiver(this);

        // A restart that arrives before the old loop exits only sets shouldScan again, and that
        // loop keeps running.
        if (isScanning) {
            // already scanning
            return;
        }

        // set before the thread runs, so a second call starts no second loop
        isScanning = true;
        scanThread();
    }

    public void stopScanning() {
        app.getNetwork().removeCommandReceiver(this);
        shouldScan = false;
    }

    private void scanThread(){
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        scan();
                        // sleep for the defined scan interval
                        try {
                            sleep(scanInterval);
                        }catch (Exception e){}
                        // Checked only after sleeping, so at least one pass runs and stopping can
                        // take a full interval, up to 30000 ms at SCAN_INTERVAL_SLOW.
                        if (!shouldScan) {
                            break;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Cleared only when the loop ends, which lets the next startScanning start a new
                // thread.
                isScanning = false;
            }
        }.start();
    }

    private void scan(){
        isScanning = true;
        try {
            String thisIPAddress = app.getNetwork().getCurrentIpAddress();
            // Skips only this pass; the loop still sleeps and tries again.
            if (thisIPAddress == null) {
                // not connected to any usable network
                return;
            }

            // multicast
            Command multicastCommand = Command.buildReachableCheck(thisIPAddress);
            app.getNetwork().sendCommand(multicastCommand);

            // scan all devices for activity
            for (Device device : app.getDevices().getDeviceList()) {
                Command checkActivityCommand = Command.buildReachableCheck(thisIPAddress, device.getIp());
                // Passing this as the receiver sends the outcome of each probe to onCommandSent.
                app.getNetwork().sendCommand(checkActivityCommand, this);
            }
        }catch (Exception e){
            Log.e("rcc", "Device scan exception: "+e.getMessage());
        }
    }

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Byte 1 holds the command type and byte 2 the subtype; a shorter array throws, is
            // caught below, and yields false.
            byte dataType = command.getData()[1];
            switch (dataType) {
                case CommandsV3.cmd_connection:
                    return handleConnectionCommand(command);
                case CommandsV3.cmd_get:
                    return handleGetCommand(command);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean hasBeenReceived) {
        if (hasBeenReceived) {
            // The device may have been removed while the probe was out.
            Device device = app.getDevices().getDeviceByIP(command.getDestination());
            if (device != null) {
                device.resetCommandsLost();
            }
        } else {
            // Runs six times, with i from 0 to 5, so one unanswered probe takes the count from 0
            // to 6, past 5, and marks the device unavailable; a device no longer listed throws and
            // is skipped.
            for (int i = 0; i <= 5; i++) {
                try {
                    app.getDevices().getDeviceByIP(command.getDestination()).addCommandsLost();
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean handleConnectionCommand(Command command) {
        byte subType = command.getData()[2];
        switch (subType) {
            case CommandsV3.cmd_connection_protected:
                setServerName(command);
                // setServerName has just added the device if it was new, so this lookup finds it
                // when the name decoded.
                app.getDevices().getDeviceByIP(command.getSource()).setPinProtected(true);
                app.getDevices().updadeDeviceList();
                return false;
            case CommandsV3.cmd_connection_connect:
                Log.d("rcc", "Received connect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_accepted));
                // If no device has the source address, the lookup yields null, the call throws,
                // and onCommandReceived returns false.
                app.getDevices().getDeviceByIP(command.getSource()).setConnecionStatus(ConnectionStatus.STATUS_CONNECTED);
                return true;
            case CommandsV3.cmd_connection_disconnect:
                Log.d("rcc", "Received disconnect event");
                Log.d("rcc", app.getString(R.string.devicecs_pin_refused));
                app.getDevices().getDeviceByIP(command.getSource()).disconnect(app);
                return true;
            default:
                return false;
        }
    }

    public boolean handleGetCommand(Command command) {
        byte subType = command.getData()[2];
        switch (subType) {
            case CommandsV3.cmd_get_server_name:
                setServerName(command);
                app.getDevices().updadeDeviceList();
                return true;
            default:
                return false;
        }
    }

    private void setServerName(Command command) {
        try {

            // The name text starts at byte 3, after the type and subtype bytes.
            String name = DataHelper.decodeUTF8(command.getData(), 3);
            if (app.getDevices().getDeviceByIP(command.getSource()) != null) {
                // device is already known
                app.getDevices().getDeviceByIP(command.getSource()).setDefaultName(name, app);
            } else {
                // new device
                Device newDevice = new Device(app.getContextActivity());
                newDevice.setName(name);
                newDevice.setIp(command.getSource());
                newDevice.setLastSeen(new Date().getTime());
                app.getDevices().addDevice(newDevice);
            }
        } catch (Exception e) {
            Log.e("rcc", "Unable to set device name from commmand");
        }
    }

    public boolean shouldScan() {
        return shouldScan;
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void setScanning(boolean scanning) {
        isScanning = scanning;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }
}
