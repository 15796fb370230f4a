// Stand-in for the Wearable node client (play-services-wearable): no watch is connected, so the
// list of connected nodes is always empty.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {

    public Task<List<Node>> getConnectedNodes() {
        Log.d("Wearable", "Wearable stand-in: no watch connected");
        return Tasks.forResult((List<Node>) new ArrayList<Node>());
    }
}
