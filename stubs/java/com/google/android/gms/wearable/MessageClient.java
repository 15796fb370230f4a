// Stand-in for the Wearable message client (play-services-wearable): no watch is connected, so
// every message fails.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Log.d("Wearable", "Wearable stand-in: no watch connected, message to " + path + " dropped");
        return Tasks.forException(new IllegalStateException("No watch connected"));
    }
}
