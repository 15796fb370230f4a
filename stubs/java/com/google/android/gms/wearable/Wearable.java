// Stand-in for the Wearable data layer's entry point (play-services-wearable): hands out the node
// and message clients; no watch is connected here.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }
}
