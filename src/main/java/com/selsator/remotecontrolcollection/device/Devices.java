/*
 * Keeps the app's list of known devices, picks which one is current and tells registered receivers
 * when devices change. Each added device gets this object as its changed receiver, so a change in
 * any device reaches onDevicesUpdated and is passed on to every registered receiver. The current
 * device is tracked by IP only. getPotentialCurrentDeviceIP picks one from connection history and
 * status and caches it, and getCurrentDevice looks it up and starts a connection when needed.
 * Several lookups take the first or last match in list order, so the list's sort order affects
 * their results.
 */
package com.selsator.remotecontrolcollection.device;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Devices implements DeviceChangedReceiver{

    /**
     * Sorted by last seen after each addDevice; getDeviceList hands out this same list, so callers
     * that sort or change it change the order these lookups see.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    private List<DeviceChangedReceiver> updateReceivers = new ArrayList<>();
    /**
     * Null means no device is chosen yet, and getPotentialCurrentDeviceIP only picks a new one
     * while it is null.
     */
    private String currentDeviceIP;

    public Devices() {

    }

    /**
     * Inserts at the front, so the most recently added receiver is notified first; null receivers
     * and ones already registered (by equals) are ignored.
     */
    public void addUpdateReceiver(DeviceChangedReceiver receiver) {
        if (receiver != null && !updateReceivers.contains(receiver)) {
            Log.d("rcc", "Adding devicelist receiver");
            this.updateReceivers.add(0, receiver);
        }
    }

    public void removeUpdateReceiver(DeviceChangedReceiver receiver) {
        Log.d("rcc", "Removing devicelist receiver");
        this.updateReceivers.remove(receiver);
    }

    /**
     * Each call sits in its own try block, so an exception from one receiver is logged and the
     * remaining receivers are still notified.
     */
    public void notifyUpdateReceivers() {
        for (DeviceChangedReceiver receiver : updateReceivers) {
            try {
                if (receiver != null) {
                    receiver.onDevicesUpdated();
                } else {
                    removeUpdateReceiver(receiver);
                }
            } catch (Exception ex) {
                Log.e("rcc", "Devicelist receiver can't be notified");
                ex.printStackTrace();
            }
        }
    }

    /**
     * A device equal to one already listed is ignored; otherwise any listed device with the same
     * IP is replaced, so this path keeps one entry per IP. The list is re-sorted afterwards, but
     * receivers are not notified here.
     */
    public void addDevice(Device device) {
        if (deviceList.contains(device)) {
            return;
        }

        Device existingDevice = getDeviceByIP(device.getIp());
        if (existingDevice != null) {
            // A device with the same IP already exists
            // Remove it and add the new one
            removeDevice(existingDevice);
        }

        device.setChangedReceiver(this);
        deviceList.add(device);
        sortByLastSeen();
    }

    /**
     * Removes the listed device with the same IP, which need not be the passed instance; if no
     * device has that IP, nothing is removed.
     */
    public void removeDevice(Device device) {
        deviceList.remove(getDeviceByIP(device.getIp()));
    }

    public void updadeDeviceList() {
        notifyUpdateReceivers();
    }

    public Device getDeviceByIP(String serverIP) {
        for(Device device : deviceList) {
            if (device.getIp().equals(serverIP)) {
                return device;
            }
        }
        return null;
    }

    public ArrayList<Device> getDevicesBySSID(String ssid) {
        ArrayList<Device> devicesFound = new ArrayList<>();
        for(Device device : deviceList) {
            if (device.getLastSSID().equals(ssid)) {
                devicesFound.add(device);
            }
        }
        return devicesFound;
    }

    public ArrayList<Device> getDevicesByConnectionStatus(int status) {
        ArrayList<Device> devicesFound = new ArrayList<>();
        for(Device device : deviceList) {
            if (device.getConnecionStatus() == status) {
                devicesFound.add(device);
            }
        }
        return devicesFound;
    }

    public ArrayList<Device> getAvailableDevices() {
        ArrayList<Device> devicesFound = new ArrayList<>();
        for(Device device : deviceList) {
            // Available and connected devices both count as available.
            if (device.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE) {
                devicesFound.add(device);
            } else if (device.getConnecionStatus() == ConnectionStatus.STATUS_CONNECTED) {
                devicesFound.add(device);
            }
        }
        return devicesFound;
    }

    /**
     * Newest first: for lastConnected values 500 and 200 the difference is 300, so 500 sorts
     * ahead.
     */
    public void sortByLastConnected() {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device one, Device another) {
                if (one.getLastConnected() - another.getLastConnected() < 0) {
                    return 1;
                }
                if (one.getLastConnected() - another.getLastConnected() > 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Newest first, but values less than 30000 apart compare as equal and keep their relative
     * order, since Collections.sort is stable. For 100000 and 80000 the difference is 20000, a
     * tie; 100000 against 50000 gives -1, so 100000 goes first.
     */
    public void sortByLastSeen() {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device one, Device another) {
                if (one.getLastSeen() - another.getLastSeen() < -30000) {
                    return 1;
                }
                if (one.getLastSeen() - another.getLastSeen() > 30000) {
                    return -1;
                }
                return 0;
            }
        });

    }

    /**
     * Returns the device at the highest index whose lastConnected is above -1, so the result
     * follows the current list order rather than the largest timestamp; null if there is none.
     */
    public Device getLastConnectedDevice() {
        int deviceFound = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getLastConnected() > -1) {
                deviceFound = i;
            }
        }
        if (deviceFound != -1) {
            return deviceList.get(deviceFound);
        }
        return null;
    }

    public Device getLastSeenDevice() {
        int deviceFound = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getLastSeen() > -1) {
                deviceFound = i;
            }
        }
        if (deviceFound != -1) {
            return deviceList.get(deviceFound);
        }
        return null;
    }

    @Override
    public void onDevicesUpdated() {
        notifyUpdateReceivers();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * Unlike addDevice, this neither registers this object as the devices' changed receiver nor
     * sorts.
     */
    public void setDeviceList(ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * Resolves the IP on first use, then connects the found device with the app unless it is
     * already connected or connecting. Returns null when no IP can be chosen or no listed device
     * has it.
     */
    public Device getCurrentDevice(MobileApp app) {
        if (currentDeviceIP == null) {
            currentDeviceIP = getPotentialCurrentDeviceIP();
        }

        Device currentDevice = getDeviceByIP(currentDeviceIP);
        if (currentDevice != null) {
            int status = currentDevice.getConnecionStatus();
            // Connects only when the device is neither connected nor connecting.
            if (status != ConnectionStatus.STATUS_CONNECTED && status != ConnectionStatus.STATUS_CONNECTING) {
                currentDevice.connect(app);
            }
        }

        return currentDevice;
    }

    /**
     * A cached IP is returned without checking that its device still exists. Otherwise the order
     * of choice is: the last connected device if available, then a device from getAvailableDevices
     * that has ever connected, then the last-seen device whatever its status. Each choice is
     * cached; an empty list returns null and caches nothing.
     */
    public String getPotentialCurrentDeviceIP() {
        if (currentDeviceIP == null) {
            if (deviceList.size() < 1) {
                return null;
            }

            Device lastConnectedDevice = getLastConnectedDevice();
            // First choice is the last-connected device, but only if it is available.
            if (lastConnectedDevice != null && lastConnectedDevice.getConnecionStatus() == ConnectionStatus.STATUS_AVAILABLE) {
                currentDeviceIP = lastConnectedDevice.getIp();
                return currentDeviceIP;
            }

            ArrayList<Device> availableDevices = getAvailableDevices();
            if (availableDevices.size() > 0) {
                for (Device availableDevice : availableDevices) {
                    // Among available devices, the last one in list order that has ever connected
                    // wins. If none has, the last-seen fallback below is tried.
                    if (availableDevice.getLastConnected() > -1) {
                        currentDeviceIP = availableDevice.getIp();
                    }
                }
                // currentDeviceIP was null on entry, so a non-null value here means the loop found
                // a match.
                if (currentDeviceIP != null) {
                    return currentDeviceIP;
                }
            }

            // getLastSeenDevice returns null when no device has a last-seen value above -1.
            Device lastSeenDevice = getLastSeenDevice();
            if (lastSeenDevice != null) {
                currentDeviceIP = lastSeenDevice.getIp();
            }
        }

        return currentDeviceIP;
    }

    public String getCurrentDeviceIP() {
        return currentDeviceIP;
    }

    public void setCurrentDevice(Device device) {
        setCurrentDeviceIP(device.getIp());
    }

    /**
     * Passing null clears the choice, so the next getPotentialCurrentDeviceIP call picks again.
     */
    public void setCurrentDeviceIP(String currentDeviceIP) {
        this.currentDeviceIP = currentDeviceIP;
        if (this.currentDeviceIP == null) {
            Log.d("rcc", "Current device IP resetted");
        } else {
            Log.d("rcc", "Current device IP set to " + currentDeviceIP);
        }
    }

}
