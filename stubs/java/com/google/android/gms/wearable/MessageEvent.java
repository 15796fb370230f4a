// Stand-in for a Wearable data layer message (play-services-wearable): a path and its bytes.
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    byte[] getData();
}
