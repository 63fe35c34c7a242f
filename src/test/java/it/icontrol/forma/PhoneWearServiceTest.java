/*
 * Feeds fake Wear OS messages straight into PhoneWearService.onMessageReceived. It then reads back
 * the workout phase that PhoneStore holds. Only a well-formed command on COMMAND_PATH, within the
 * size limit, may change the stored workout.
 */
package it.icontrol.forma;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.wearable.MessageEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneWearServiceTest {
    private static MessageEvent message(String path, byte[] data) {
        // Only data and path vary; the request id is always 1 and the source node is fixed.
        return new MessageEvent() {
            @Override public byte[] getData() { return data; }
            @Override public String getPath() { return path; }
            @Override public int getRequestId() { return 1; }
            @Override public String getSourceNodeId() { return "watch-node"; }
        };
    }

    private static String phase(Context context) throws Exception {
        // Reads the phase from the control block of the diary as stored now.
        return WorkoutProtocol.control(new JSONObject(PhoneStore.read(context))).getString("phase");
    }

    @Test public void watchCommandsChangeTheStoredWorkout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneStore.write(context, String.format(BridgeTest.WORKOUT, 0, "60"));
        PhoneWearService service = Robolectric.buildService(PhoneWearService.class).create().get();
        byte[] start = WorkoutProtocol.command(new JSONObject(PhoneStore.read(context)), "start", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
        // Padding the valid command with spaces up to 8193 bytes keeps it valid JSON, so its
        // refusal can only come from its size.
        byte[] oversized = Arrays.copyOf(start, 8193);
        Arrays.fill(oversized, start.length, oversized.length, (byte) ' ');
        service.onMessageReceived(message(WorkoutProtocol.COMMAND_PATH, oversized));
        // A command on an unknown path and a hello message must leave the workout untouched.
        service.onMessageReceived(message("/forma/v1/other", start));
        service.onMessageReceived(message(WorkoutProtocol.HELLO_PATH, "{\"requestId\":\"r1\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("ready", phase(context));
        service.onMessageReceived(message(WorkoutProtocol.COMMAND_PATH, start));
        assertEquals("running", phase(context));
    }
}
