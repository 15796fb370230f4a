/*
 * Defines integer connection states for a remote device and maps each one to the icon and text
 * shown in the UI. The codes fall in two bands. Codes 0 to 3 mean the device has not answered or
 * is not in use, and codes 10 to 13 mean it answered and may be in a session. This split lets
 * shouldSetToAvailable decide with a single comparison. Both lookups take an Activity for its
 * resources and fall back to a help icon or the unknown text for any code outside the list.
 */
package com.selsator.remotecontrolcollection.device;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.selsator.remotecontrolcollection.R;

public class ConnectionStatus {

    /**
     * Codes below STATUS_AVAILABLE form the band in which the device has not recently answered;
     * the gap up to 10 keeps the two bands apart.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_DISCONNECTED = 3;

    public static final int STATUS_AVAILABLE = 10;
    public static final int STATUS_AUTHENTICATING = 11;
    public static final int STATUS_CONNECTING = 12;
    public static final int STATUS_CONNECTED = 13;

    /**
     * True only for the lower band, so an answer promotes unknown, searching, unavailable or
     * disconnected to available but never demotes authenticating, connecting or connected; for
     * example 3 gives true and 12 gives false.
     */
    public static boolean shouldSetToAvailable(int currentStatus) {
        if (currentStatus < STATUS_AVAILABLE) {
            return true;
        }
        return false;
    }

    public static Drawable getStatusIcon(int status, Activity context) {
        switch (status){
            case ConnectionStatus.STATUS_UNKNOWN:
                return context.getResources().getDrawable(R.drawable.connection_unknown);
            case ConnectionStatus.STATUS_SEARCHING:
                return context.getResources().getDrawable(R.drawable.connection_searching);
            case ConnectionStatus.STATUS_UNAVAILABLE:
                return context.getResources().getDrawable(R.drawable.connection_unavailable);
            case ConnectionStatus.STATUS_DISCONNECTED:
                return context.getResources().getDrawable(R.drawable.connection_disconnected);
            case ConnectionStatus.STATUS_AVAILABLE:
                return context.getResources().getDrawable(R.drawable.connection_available);
            case ConnectionStatus.STATUS_AUTHENTICATING:
                return context.getResources().getDrawable(R.drawable.connection_authenticating);
            case ConnectionStatus.STATUS_CONNECTING:
                return context.getResources().getDrawable(R.drawable.connection_connecting);
            case ConnectionStatus.STATUS_CONNECTED:
                return context.getResources().getDrawable(R.drawable.connection_connected);
        }
        // Any code outside the eight constants, such as 4 or -1, gets the generic help icon.
        return context.getResources().getDrawable(R.drawable.ic_help_black_48dp);
    }

    public static String getStatusText(int status, Activity context) {
        switch (status){
            case ConnectionStatus.STATUS_SEARCHING:
                return context.getString(R.string.status_searching);
            case ConnectionStatus.STATUS_UNAVAILABLE:
                return context.getString(R.string.status_unavailable);
            case ConnectionStatus.STATUS_DISCONNECTED:
                return context.getString(R.string.status_disconnected);
            case ConnectionStatus.STATUS_AVAILABLE:
                return context.getString(R.string.status_available);
            case ConnectionStatus.STATUS_AUTHENTICATING:
                return context.getString(R.string.status_authenticating);
            case ConnectionStatus.STATUS_CONNECTING:
                return context.getString(R.string.status_connecting);
            case ConnectionStatus.STATUS_CONNECTED:
                return context.getString(R.string.status_connected);
        }
        // STATUS_UNKNOWN has no case of its own and reaches this fallback along with any unlisted
        // code.
        return context.getString(R.string.status_unknown);
    }

}
