package it.icontrol.forma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Unit tests of WorkoutProtocol and RestClock that need no Android. A diary from
 * BridgeTest.WORKOUT at revision 3 is prepared at a fixed clock, then commands built by
 * WorkoutProtocol.command are applied at chosen times. apply turns a Rejected exception into its
 * code, so each refusal reads as a string. The tests pin down the checks made before a command
 * applies, the set and rest timing arithmetic, the revision count and the fields a watch command
 * carries.
 */
public class WorkoutProtocolTest {
    /**
     * A fixed clock in milliseconds keeps the timing arithmetic exact.
     */
    private static final long NOW = 1_000_000_000L;

    private static JSONObject state() throws Exception {
        JSONObject state = new JSONObject(String.format(BridgeTest.WORKOUT, 3, "60"));
        // prepare adds the control block, in phase ready, for the first set.
        WorkoutProtocol.prepare(state, NOW);
        return state;
    }

    private static JSONObject control(JSONObject state) { return WorkoutProtocol.control(state); }

    /** Applies a command built at the given time, or returns the rejection's code. */
    private static String apply(JSONObject state, JSONObject command, long now) throws Exception {
        // Only Rejected counts as a refusal; any other exception fails the test.
        try { WorkoutProtocol.apply(state, command, now); return "accepted"; }
        catch (WorkoutProtocol.Rejected rejected) { return rejected.code; }
    }

    private static String apply(JSONObject state, String type, long now) throws Exception {
        return apply(state, WorkoutProtocol.command(state, type, now), now);
    }

    @Test public void commandsAreRefusedBeforeTheyApply() throws Exception {
        JSONObject state = state();
        // A command dated 15 001 ms ahead of, or 120 001 ms behind, the applying clock is expired;
        // each is 1 ms past the edge of the window.
        assertEquals("expired", apply(state, WorkoutProtocol.command(state, "start", NOW + 15_001), NOW));
        assertEquals("expired", apply(state, WorkoutProtocol.command(state, "start", NOW - 120_001), NOW));
        // A stateVersion other than the current revision 3 is a conflict.
        assertEquals("conflict", apply(state, WorkoutProtocol.command(state, "start", NOW).put("stateVersion", 2), NOW));
        // A protocol other than 1, or an unknown type, is invalid.
        assertEquals("invalid", apply(state, WorkoutProtocol.command(state, "start", NOW).put("protocol", 2), NOW));
        assertEquals("invalid", apply(state, "jump", NOW));
        // A fresh random session id or set id doesn't match the active ones, so it is refused with
        // "session" or "set".
        assertEquals("session", apply(state, WorkoutProtocol.command(state, "start", NOW).put("sessionId", WorkoutProtocol.uuid()), NOW));
        assertEquals("set", apply(state, WorkoutProtocol.command(state, "start", NOW).put("setId", WorkoutProtocol.uuid()), NOW));
        // In phase ready, stop and complete are refused as the wrong phase, and pauseRest is
        // refused because no rest is running.
        assertEquals("phase", apply(state, "stop", NOW));
        assertEquals("phase", apply(state, "complete", NOW));
        assertEquals("rest", apply(state, "pauseRest", NOW));
        // Refused commands leave the revision at 3; each accepted command adds exactly 1.
        assertEquals(3, state.getLong("_nativeRevision"));
        assertEquals("accepted", apply(state, "start", NOW));
        // Once the set is running, a second start and a rest are both refused as the wrong phase.
        assertEquals("phase", apply(state, "start", NOW));
        assertEquals("phase", apply(state, "rest", NOW));
        assertEquals(4, state.getLong("_nativeRevision"));
    }

    @Test public void aSetRunsCompletesAndRests() throws Exception {
        JSONObject state = state();
        String first = control(state).getString("setId");
        assertEquals("accepted", apply(state, "start", NOW));
        assertEquals("accepted", apply(state, "stop", NOW + 5_000));
        assertEquals("accepted", apply(state, "start", NOW + 6_000));
        assertEquals("accepted", apply(state, "stop", NOW + 8_000));
        // Elapsed time adds up the running spans only: 5 000 from NOW to NOW+5 000 plus 2 000 from
        // NOW+6 000 to NOW+8 000 gives 7 000.
        assertEquals(7_000, control(state).getLong("elapsedMs"));
        // Completing at NOW+9 000 stores the duration on the set, marks it done, moves setId to
        // the next set and starts a rest 90 000 ms long, ending at NOW+99 000.
        assertEquals("accepted", apply(state, "complete", NOW + 9_000));
        JSONObject done = WorkoutProtocol.active(state).getJSONArray("sets").getJSONObject(0);
        assertEquals(first, done.getString("id"));
        assertTrue(done.getBoolean("done"));
        assertEquals(7_000, done.getLong("durationMs"));
        assertEquals(WorkoutProtocol.active(state).getJSONArray("sets").getJSONObject(1).getString("id"), control(state).getString("setId"));
        assertEquals("rest", control(state).getString("phase"));
        assertEquals(NOW + 99_000, control(state).getJSONObject("rest").getLong("until"));

        assertEquals("accepted", apply(state, "pauseRest", NOW + 19_000));
        assertEquals("rest_paused", control(state).getString("phase"));
        // Pausing at NOW+19 000 keeps remainingMs at 99 000 − 19 000 = 80 000.
        assertEquals(80_000, control(state).getJSONObject("rest").getLong("remainingMs"));
        assertEquals("rest", apply(state, "pauseRest", NOW + 19_000));
        // Resuming at NOW+50 000 puts until at NOW+50 000 + 80 000 = NOW+130 000, so the paused
        // time doesn't shorten the rest.
        assertEquals("accepted", apply(state, "resumeRest", NOW + 50_000));
        assertEquals(NOW + 130_000, control(state).getJSONObject("rest").getLong("until"));
        // A rest started after restSeconds is set to 600 on the control runs 600 000 ms.
        control(state).put("restSeconds", 600);
        assertEquals("accepted", apply(state, "rest", NOW + 50_000));
        // After extendRest at NOW+55 000, remainingMs is 600 000 and until is NOW+655 000, i.e.
        // 600 000 ms counted from the extension.
        assertEquals("accepted", apply(state, "extendRest", NOW + 55_000));
        assertEquals(600_000, control(state).getJSONObject("rest").getLong("remainingMs"));
        assertEquals(NOW + 655_000, control(state).getJSONObject("rest").getLong("until"));
        // endRest returns to ready and drops the rest block, so a second endRest is refused.
        assertEquals("accepted", apply(state, "endRest", NOW + 60_000));
        assertEquals("ready", control(state).getString("phase"));
        assertFalse(control(state).has("rest"));
        assertEquals("rest", apply(state, "endRest", NOW + 60_000));
        // Ten accepted commands raise the revision from 3 to 13; the refused pauseRest and endRest
        // don't count.
        assertEquals(13, state.getLong("_nativeRevision"));
    }

    @Test public void publicCallsForTheWatch() throws Exception {
        JSONObject state = state();
        assertEquals("accepted", apply(state, "rest", NOW));
        // The command copies the current session, set and rest ids and the revision from the
        // state, and uses the given time as createdAt.
        JSONObject command = WorkoutProtocol.command(state, "endRest", 42);
        assertEquals(1, command.getInt("protocol"));
        assertTrue(WorkoutProtocol.validId(command.getString("id")));
        assertEquals("endRest", command.getString("type"));
        assertEquals(WorkoutProtocol.active(state).getString("id"), command.getString("sessionId"));
        // Revision 4 follows the one accepted rest.
        assertEquals(4, command.getLong("stateVersion"));
        assertEquals(control(state).getString("setId"), command.getString("setId"));
        assertEquals(control(state).getJSONObject("rest").getString("id"), command.getString("restId"));
        assertEquals(42, command.getLong("createdAt"));
        // On an empty state the ids come out as empty strings rather than missing keys, so
        // getString doesn't throw.
        JSONObject none = WorkoutProtocol.command(new JSONObject(), "start", 42);
        assertEquals("", none.getString("sessionId") + none.getString("setId") + none.getString("restId"));

        // remaining gives first minus second, 10 000 − 6 000 = 4 000, when the last two arguments
        // are 2 and 2; it gives 0 for 1 against 2, for both −1, or when the second exceeds the
        // first.
        assertEquals(4_000, RestClock.remaining(10_000, 6_000, 2, 2));
        assertEquals(0, RestClock.remaining(10_000, 12_000, 2, 2));
        assertEquals(0, RestClock.remaining(10_000, 6_000, 1, 2));
        assertEquals(0, RestClock.remaining(10_000, 6_000, -1, -1));
        // shouldNotify is true for different non-empty ids when the fourth argument lies from the
        // third up to 15 000 past it; it is false 1 ms outside either end, for equal ids, for an
        // empty first id, or for 0 and 1 as the last pair.
        assertTrue(RestClock.shouldNotify("r2", "r1", 10_000, 25_000, 1, 1));
        assertFalse(RestClock.shouldNotify("r2", "r1", 10_000, 25_001, 1, 1));
        assertFalse(RestClock.shouldNotify("r2", "r1", 10_000, 9_999, 1, 1));
        assertFalse(RestClock.shouldNotify("r1", "r1", 10_000, 12_000, 1, 1));
        assertFalse(RestClock.shouldNotify("", "r1", 10_000, 12_000, 1, 1));
        assertFalse(RestClock.shouldNotify("r2", "r1", 10_000, 12_000, 0, 1));
        // deadline gives 10 000 + 100 000 − 4 000 = 106 000; with 14 000 as the second argument
        // the result is the third, 100 000, rather than 96 000.
        assertEquals(106_000, RestClock.deadline(10_000, 4_000, 100_000));
        assertEquals(100_000, RestClock.deadline(10_000, 14_000, 100_000));
    }
}
