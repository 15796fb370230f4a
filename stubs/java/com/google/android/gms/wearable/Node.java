// Stand-in for a connected Wearable node (play-services-wearable).
package com.google.android.gms.wearable;

public interface Node {

    String getId();
}
