/*
 * Exercises MainActivity.NativeBridge, the JavaScript interface the page calls, for the stored
 * diary, watch workout commands and backup saving. WORKOUT is a diary template that the watch and
 * protocol tests reuse. The tests rely on Host to start the activity, simulate page loads and
 * drain the main looper between steps.
 */
package it.icontrol.forma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The %d is _nativeRevision and the %s is the first set's weight; at the same revision the
     * tests use 600 as a write the bridge refuses and 60 as one it accepts.
     */
    static final String WORKOUT = "{\"version\":1,\"routines\":[],\"history\":[],\"_nativeRevision\":%d,\"active\":{\"sets\":["
            + "{\"exerciseId\":\"squat\",\"weight\":%s,\"reps\":8},{\"exerciseId\":\"bench\",\"weight\":40,\"reps\":10}]}}";

    @Test public void diaryRoundTripsWithTheRevisionRules() throws Exception {
        MainActivity activity = Host.start();
        MainActivity.NativeBridge bridge = Host.bridge(activity);
        // Before any page has loaded, writes must be refused.
        assertFalse(bridge.writeState(Host.EMPTY));
        Host.load(activity);
        // Once the page has loaded but nothing is stored yet, readState gives null.
        assertNull(bridge.readState());
        // The first write is accepted and stamped with _nativeRevision 1.
        assertTrue(bridge.writeState(Host.EMPTY));
        String stored = bridge.readState();
        assertEquals(1, new JSONObject(stored).getLong("_nativeRevision"));
        // A write that lacks the stored revision is refused, while echoing the stored text back is
        // accepted and leaves it byte-for-byte the same.
        assertFalse(bridge.writeState(Host.EMPTY));
        assertTrue(bridge.writeState(stored));
        assertEquals(stored, bridge.readState());
        assertFalse(bridge.writeState(String.format(WORKOUT, 1, "600")));
        assertTrue(bridge.writeState(String.format(WORKOUT, 1, "60")));
        JSONObject active = new JSONObject(bridge.readState()).getJSONObject("active");
        // Accepting a diary with an active workout adds a control block in phase ready whose setId
        // equals the id now given to the first set.
        assertEquals("ready", active.getJSONObject("control").getString("phase"));
        assertEquals(active.getJSONArray("sets").getJSONObject(0).getString("id"), active.getJSONObject("control").getString("setId"));
        // Once a page load to another origin starts, the bridge is cut off, so readState returns
        // null afterwards.
        shadowOf(Host.web(activity)).getWebViewClient().onPageStarted(Host.web(activity), "https://example.org/", null);
        assertNull(bridge.readState());
    }

    @Test public void workoutCommandAnswersTheSnapshotOnce() throws Exception {
        MainActivity.NativeBridge bridge = Host.bridge(Host.startPage());
        assertTrue(bridge.writeState(String.format(WORKOUT, 0, "60")));
        // The command is built from the stored snapshot, so its session, set and version match
        // what the bridge checks.
        String command = WorkoutProtocol.command(new JSONObject(bridge.readState()), "start", System.currentTimeMillis()).toString();
        JSONObject reply = new JSONObject(bridge.workoutCommand(command));
        assertEquals("accepted", reply.getString("ackStatus"));
        assertEquals("Sincronizzato", reply.getString("ackMessage"));
        assertEquals(2, reply.getLong("stateVersion"));
        JSONObject active = reply.getJSONObject("active");
        assertEquals("running", active.getJSONObject("control").getString("phase"));
        // The reply fills in the display names of the sets, which the written diary doesn't carry.
        assertEquals("Squat con bilanciere", active.getJSONArray("sets").getJSONObject(0).getString("name"));
        // Resending the same command id is acknowledged as already confirmed and is not applied
        // again, so stateVersion stays at 2.
        JSONObject again = new JSONObject(bridge.workoutCommand(command));
        assertEquals("Comando già confermato", again.getString("ackMessage"));
        assertEquals(2, again.getLong("stateVersion"));
        // Input that isn't JSON gets an empty object, not an exception.
        assertEquals("{}", bridge.workoutCommand("non json"));
    }

    @Test public void backupIsSavedCancelledOrRefused() throws Exception {
        MainActivity activity = Host.startPage();
        MainActivity.NativeBridge bridge = Host.bridge(activity);
        // saveBackup opens the create-document picker asynchronously, so the test waits for it;
        // the suggested file name carries today's date as yyyy-MM-dd.
        bridge.saveBackup(Host.EMPTY);
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("forma-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json",
                picker.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("backup", ".json");
        // Answering the picker with a file URI must make the activity write the exact JSON there
        // and then dispatch "saved".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Host.await(() -> String.valueOf(Host.lastScript(activity)).endsWith("{detail:\"saved\"}))"));
        assertEquals(Host.EMPTY, new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        bridge.saveBackup(Host.EMPTY);
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A cancelled picker must end in "cancelled".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Host.await(() -> Host.lastScript(activity).endsWith("{detail:\"cancelled\"}))"));
        // A diary of version 2 ends in "error" without the test answering any picker, so the
        // refusal comes from the content itself.
        bridge.saveBackup("{\"version\":2}");
        Host.await(() -> Host.lastScript(activity).endsWith("{detail:\"error\"}))"));
    }
}
