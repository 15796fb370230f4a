/*
 * Shows the known devices and a form for adding one by name and IP. Both fields are checked on
 * every keystroke, which switches the toolbar button icon between add and done. Pressing the
 * button checks again with errors shown, adds the device to the app's shared Devices and redraws
 * the list. From onStart to onStop the fragment is registered as a device update receiver and
 * scanning runs at the fast interval; each update redraws the list on the UI thread.
 */
package com.selsator.remotecontrolcollection.device;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

import java.util.Date;

public class FragmentDevices extends Fragment implements DeviceChangedReceiver {

    MobileApp app;
    View deviceFragment;
    LinearLayout containerDevices;
    RelativeLayout mainToolbarActionButton;
    ImageView mainToolbarActionButtonIcon;
    EditText deviceName;
    EditText deviceIP;

    public FragmentDevices() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app must be set before setupUI, which reads devices and network state from it.
        app = (MobileApp) getActivity().getApplication();

        deviceFragment = inflater.inflate(R.layout.fragment_devices, container, false);
        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());
        return deviceFragment;
    }

    private void setupUI() {
        containerDevices = (LinearLayout) deviceFragment.findViewById(R.id.devicesContainer);

        mainToolbarActionButton = (RelativeLayout) deviceFragment.findViewById(R.id.mainToolbarActionButton);
        mainToolbarActionButtonIcon = (ImageView) deviceFragment.findViewById(R.id.mainToolbarActionButtonIcon);
        mainToolbarActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With errors shown, an invalid name may first be replaced by the network-based
                // sample name before the add goes ahead.
                if (checkNewServerValues(true)) {
                    Device newDevice = new Device(getActivity());
                    newDevice.setName(deviceName.getText().toString());
                    newDevice.setIp(deviceIP.getText().toString());
                    // Stamped with the current time so the last-seen sort places it among the
                    // newest devices.
                    newDevice.setLastSeen((new Date()).getTime());
                    // addDevice replaces any listed device with the same IP instead of adding a
                    // second entry.
                    app.getDevices().addDevice(newDevice);

                    // Clearing the fields fires the text watcher, which rechecks them and switches
                    // the button icon back to add.
                    deviceName.setText("");
                    deviceIP.setText("");

                    refreshDeviceList();
                    UiHelper.hideKeyboard(getActivity());
                }
            }
        });

        deviceName = (EditText) deviceFragment.findViewById(R.id.device_name);
        deviceIP = (EditText) deviceFragment.findViewById(R.id.device_ip);

        if (NetworkHelper.isConnectedToWiFi(app)) {
            String sampleName = generateSampleNewServerName();
            if (sampleName != null) {
                deviceName.setHint(sampleName);
                // The name is filled before the watcher is attached below, so no check runs here;
                // the IP only gets a hint, so it still has to be typed.
                deviceName.setText(sampleName);
            }

            String ip = app.getNetwork().getCurrentIpAddress();
            if (ip != null) {
                deviceIP.setHint(ip);
            }
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without errors shown, invalid fields get no error text, but valid fields still
                // have old errors cleared and the icon is updated.
                checkNewServerValues(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        deviceName.addTextChangedListener(textWatcher);
        deviceIP.addTextChangedListener(textWatcher);

        refreshDeviceList();
        // Sets the initial button icon for the prefilled values.
        checkNewServerValues(false);
    }

    /**
     * Sorts the shared list in place before drawing it, which also changes the order Devices uses;
     * an exception is printed and leaves whatever views were already added.
     */
    private void refreshDeviceList() {
        try {
            containerDevices.removeAllViews();
            if (app.getDevices().getDeviceList().size() > 0) {
                app.getDevices().sortByLastSeen();
                for (Device device : app.getDevices().getDeviceList()) {
                    containerDevices.addView(new DeviceItem(getActivity(), device));
                }
            } else {
                containerDevices.addView(getActivity().getLayoutInflater().
                        inflate(R.layout.frame_no_devices, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when not on WiFi or no SSID is known, in which case callers leave the name unchanged.
     */
    private String generateSampleNewServerName() {
        if (NetworkHelper.isConnectedToWiFi(app)) {
            String ssid = NetworkHelper.getCurrentSsid(getActivity());
            if (ssid != null) {
                return getString(R.string.devicecs_in_network) + " " + ssid;
            }
        }
        return null;
    }

    /**
     * showErrors only controls whether error text is set; clearing the error on a valid field
     * happens either way. Returns true only when both the name and the IP pass Device's checks.
     */
    private Boolean checkNewServerValues(boolean showErrors) {
        Boolean isValid = true;

        String currentName = deviceName.getText().toString();
        String currentIP = deviceIP.getText().toString();

        if (!Device.isValidServerName(currentName) && showErrors) {
            String sampleName = generateSampleNewServerName();
            if (sampleName != null) {
                deviceName.setText(sampleName);
                currentName = deviceName.getText().toString();
            }
        }

        if (!Device.isValidServerName(currentName)) {
            isValid = false;
            if (showErrors) {
                deviceName.setError(getString(R.string.error_device_name_empty));
            }
        } else {
            deviceName.setError(null);
        }

        if (!Device.isValidServerIp(currentIP)) {
            isValid = false;
            if (showErrors) {
                deviceIP.setError(getString(R.string.error_device_ip_invalid));
            }
        } else {
            deviceIP.setError(null);
        }

        if (isValid) {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_done_black_48dp));
        } else {
            mainToolbarActionButtonIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_48dp));
        }

        return isValid;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, which restores the normal interval and unregisters, so updates reach
        // this fragment only while it is started.
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_FAST);
        app.getDevices().addUpdateReceiver(this);

        if (!NetworkHelper.isConnectedToWiFi(app)) {
            app.getHints().showHint(HintHelper.HINT_WIFI);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getDeviceDetection().setScanInterval(DeviceDetection.SCAN_INTERVAL_NORMAL);
        app.getDevices().removeUpdateReceiver(this);
        // Persists the app settings every time the screen stops.
        app.getSettings().saveSettings();
    }

    @Override
    public void onDevicesUpdated() {
        // this method is likely being called from a different thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        });
    }

}
