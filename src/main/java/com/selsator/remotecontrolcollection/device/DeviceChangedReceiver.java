/*
 * Callback that Device invokes whenever its connection status changes.
 */
package com.selsator.remotecontrolcollection.device;

public interface DeviceChangedReceiver {

    public void onDevicesUpdated();

}
