/*
 * Handles messages from paired wearable nodes. A hello request is answered with PhoneStore's
 * snapshot, sent back to the sender with the hello's requestId under replyTo. A command on the
 * command path goes to PhoneStore.execute, and the result is sent back to the sender on the state
 * path before PhoneStore.publish runs. A peer connecting, or a change to the forma_watch_v1
 * capability, also triggers a publish.
 */
package it.icontrol.forma;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PhoneWearService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent event) {
        try {
            // Payloads over 8192 bytes are dropped before any JSON parsing.
            if (event.getData().length > 8192) return;
            if (WorkoutProtocol.HELLO_PATH.equals(event.getPath())) {
                JSONObject hello = new JSONObject(new String(event.getData(), StandardCharsets.UTF_8));
                JSONObject snapshot = PhoneStore.snapshot(this)
                        .put("replyTo", hello.optString("requestId"));
                WearTransport.send(this, event.getSourceNodeId(), WorkoutProtocol.STATE_PATH, snapshot);
                return;
            }
            // Any path other than hello or command is ignored here.
            if (!WorkoutProtocol.COMMAND_PATH.equals(event.getPath())) return;
            JSONObject response = PhoneStore.execute(this,
                    new JSONObject(new String(event.getData(), StandardCharsets.UTF_8)));
            WearTransport.send(this, event.getSourceNodeId(), WorkoutProtocol.STATE_PATH, response);
            // Publishing happens after the direct reply, and only when execute and send did not
            // throw.
            PhoneStore.publish(this);
        } catch (Exception ignored) {
            // Malformed or failed messages are ignored.
        }
    }

    @Override
    public void onPeerConnected(Node peer) { PhoneStore.publish(this); }

    @Override
    public void onCapabilityChanged(CapabilityInfo changed) {
        if ("forma_watch_v1".equals(changed.getName())) PhoneStore.publish(this);
    }
}
