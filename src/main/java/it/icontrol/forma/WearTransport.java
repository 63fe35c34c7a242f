/*
 * Sends workout state JSON to wearable nodes over the Wearable Data Layer as UTF-8 text. send
 * messages one node by id. broadcast asynchronously fetches the connected nodes and sends on the
 * state path to each. publish writes an urgent data item under the state path, holding the JSON
 * string under "payload", then broadcasts the same snapshot. Every failure listener is empty, so
 * callers get no error signal.
 */
package it.icontrol.forma;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small Data Layer transport for the workout state. */
public final class WearTransport {
    private WearTransport() {}

    public static void send(Context c, String nodeId, String path, JSONObject payload) {
        // A null or empty node id returns without sending anything.
        if (nodeId == null || nodeId.isEmpty()) return;
        Wearable.getMessageClient(c).sendMessage(nodeId, path,
                payload.toString().getBytes(StandardCharsets.UTF_8))
                .addOnFailureListener(e -> {});
    }

    public static void broadcast(Context c, JSONObject payload) {
        Wearable.getNodeClient(c).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) send(c, node.getId(), WorkoutProtocol.STATE_PATH, payload);
        }).addOnFailureListener(e -> {});
    }

    public static void publish(Context c, JSONObject snapshot) {
        PutDataMapRequest request = PutDataMapRequest.create(WorkoutProtocol.STATE_PATH);
        request.getDataMap().putString("payload", snapshot.toString());
        Wearable.getDataClient(c).putDataItem(request.asPutDataRequest().setUrgent())
                .addOnFailureListener(e -> {});
        broadcast(c, snapshot);
    }
}
