/*
 * A list row that shows one Device's name, address, status text and status icon. Tapping the
 * remove area deletes the device and refreshes the list, and tapping the row makes the device
 * current and connects it. The context must be an Activity whose application is a MobileApp, since
 * both are cast.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class DeviceItem extends RelativeLayout {

    private Context context;
    private Device device;

    public DeviceItem(Context context, Device device) {
        super(context);
        this.device = device;
        this.context = context;

        initializeView();
    }
    /**
     * Builds an empty row: no layout is inflated and device stays null.
     */
    public DeviceItem(Context context) {
        super(context);
    }

    private void initializeView() {
        // layout parameters
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        // Passing this row with true attaches the layout to it and returns the row itself, so the
        // lookups below search its new children.
        RelativeLayout outerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.device_item, this, true);

        // reference the view components
        final TextView name = (TextView) outerLayout.findViewById(R.id.device_item_name);
        TextView ip = (TextView) outerLayout.findViewById(R.id.device_item_ip);
        TextView status = (TextView) outerLayout.findViewById(R.id.device_item_status);
        ImageView icon = (ImageView) outerLayout.findViewById(R.id.device_item_icon);
        RelativeLayout remove = (RelativeLayout) outerLayout.findViewById(R.id.device_item_edit_container);

        // set values
        name.setText(device.getName());
        ip.setText(device.getIp());
        status.setText(device.getConnectionStatusText((Activity) context));
        icon.setImageDrawable(device.getConnectionIcon((Activity) context));

        // set listeners
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Removing device: "+device.getIp());
                MobileApp app = (MobileApp) context.getApplicationContext();
                app.getDevices().removeDevice(device);
                app.getDevices().updadeDeviceList();
            }
        });
        outerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileApp app = (MobileApp) context.getApplicationContext();
                app.getDevices().setCurrentDevice(device);
                // connect returns at once and does its network work on a background thread, so
                // this click handler does not block.
                app.getDevices().getCurrentDevice(app).connect(app);
            }
        });
    }
}
