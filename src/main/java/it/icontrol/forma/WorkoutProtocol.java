/*
 * Defines the versioned JSON contract between watch and phone and the state machine for the
 * workout session stored under "active". prepare normalises a session: ids, a control block, the
 * current set and an expired rest. command builds a request carrying the session, set, rest and
 * revision the sender saw. apply checks such a request against the state, mutates it and
 * increments _nativeRevision, so a request built from an older state is rejected as a conflict.
 * snapshot builds the outgoing copy with display names and set counts, and every rejection carries
 * a short code plus a user-facing message.
 */
package it.icontrol.forma;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Version 1 of the watch ↔ phone workout contract. */
public final class WorkoutProtocol {
    public static final int VERSION = 1;
    public static final String HELLO_PATH = "/forma/v1/hello";
    public static final String STATE_PATH = "/forma/v1/state";
    public static final String COMMAND_PATH = "/forma/v1/command";

    private WorkoutProtocol() {}

    /**
     * The codes thrown in this class are invalid, expired, conflict, session, set, phase and rest.
     */
    public static final class Rejected extends Exception {
        public final String code;

        public Rejected(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static String uuid() { return UUID.randomUUID().toString(); }

    /**
     * Accepts only strings that survive a UUID parse and print unchanged, so an uppercase UUID
     * fails. Null and other unparseable strings throw inside the try and give false.
     */
    public static boolean validId(String value) {
        try { return UUID.fromString(value).toString().equals(value); }
        catch (Exception error) { return false; }
    }

    /**
     * Deep copy by serialising and reparsing, so nested objects in the result are independent of
     * the source.
     */
    public static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    public static JSONObject active(JSONObject state) {
        return state.optJSONObject("active");
    }

    public static JSONObject control(JSONObject state) {
        JSONObject session = active(state);
        return session == null ? null : session.optJSONObject("control");
    }

    /**
     * Returns the index of the first set whose id equals control.setId and is not done. For
     * example, with setId "b" and sets [a, b open], it returns 1. If the matching set is done, or
     * there is no session, control, sets or match, it returns -1.
     */
    public static int currentIndex(JSONObject state) {
        JSONObject session = active(state);
        JSONObject control = control(state);
        if (session == null || control == null) return -1;
        JSONArray sets = session.optJSONArray("sets");
        if (sets == null) return -1;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            if (set != null && set.optString("id").equals(control.optString("setId"))
                    && !set.optBoolean("done")) return i;
        }
        return -1;
    }

    /** Ensures valid ids and a control block, selects the next open set and ends an expired rest. */
    public static void prepare(JSONObject state, long nowMillis) throws JSONException {
        JSONObject session = active(state);
        if (session == null) return;
        if (!validId(session.optString("id"))) session.put("id", uuid());
        // Unlike the optJSONArray lookups elsewhere, this throws JSONException when the session
        // has no sets array.
        JSONArray sets = session.getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            if (!validId(set.optString("id"))) set.put("id", uuid());
        }
        JSONObject control = session.optJSONObject("control");
        if (control == null) {
            control = new JSONObject().put("phase", "ready").put("elapsedMs", 0)
                    .put("startedAt", 0).put("restSeconds", 90);
            session.put("control", control);
        }
        // When control points at no open set, the first set not marked done is chosen, and the
        // empty string is chosen when all are done.
        if (currentIndex(state) < 0) {
            String nextId = "";
            for (int i = 0; i < sets.length(); i++) {
                if (!sets.getJSONObject(i).optBoolean("done")) {
                    nextId = sets.getJSONObject(i).getString("id"); break;
                }
            }
            control.put("setId", nextId);
            // A rest or paused rest keeps its phase, so the rest started after the final set can
            // still count down. Any other phase is reset to ready, or finished when no open set
            // remains, with the timer cleared.
            if (!"rest".equals(control.optString("phase")) && !"rest_paused".equals(control.optString("phase"))) {
                control.put("phase", nextId.isEmpty() ? "finished" : "ready").put("elapsedMs", 0).put("startedAt", 0);
            }
        }
        JSONObject rest = control.optJSONObject("rest");
        // An unpaused rest whose until is at or before now ends here. For example, until 1000 and
        // now 1000 ends it. The rest object itself stays in control.
        if (rest != null && !rest.optBoolean("paused") && rest.optLong("until") <= nowMillis
                && "rest".equals(control.optString("phase"))) {
            control.put("phase", control.optString("setId").isEmpty() ? "finished" : "ready");
        }
    }

    /**
     * stateVersion copies _nativeRevision, which is 0 when absent. restId is empty when no rest
     * exists.
     */
    public static JSONObject command(JSONObject state, String type, long createdAt) throws JSONException {
        JSONObject session = active(state);
        JSONObject control = control(state);
        return new JSONObject().put("protocol", VERSION).put("id", uuid()).put("type", type)
                .put("sessionId", session == null ? "" : session.optString("id"))
                .put("stateVersion", state.optLong("_nativeRevision"))
                .put("setId", control == null ? "" : control.optString("setId"))
                .put("restId", control == null || control.optJSONObject("rest") == null ? "" : control.optJSONObject("rest").optString("id"))
                .put("createdAt", createdAt);
    }

    /** Mutates the state and increments _nativeRevision after one complete command. */
    public static void apply(JSONObject state, JSONObject command, long nowMillis) throws JSONException, Rejected {
        // All four checks before prepare leave the state untouched when they reject.
        if (command.optInt("protocol") != VERSION || !validId(command.optString("id"))) {
            throw new Rejected("invalid", "Comando non valido");
        }
        // createdAt may be at most 15 s ahead of now and at most 120 s behind it. With now at
        // 200000, a createdAt of 80000 passes and 79999 is expired.
        if (command.optLong("createdAt") > nowMillis + 15_000
                || nowMillis - command.optLong("createdAt") > 120_000) {
            throw new Rejected("expired", "Comando scaduto: riprova dal Watch");
        }
        // A command without stateVersion is compared as -1.
        if (command.optLong("stateVersion", -1) != state.optLong("_nativeRevision")) {
            throw new Rejected("conflict", "La sessione è cambiata sul telefono. Controlla la serie e riprova.");
        }
        JSONObject session = active(state);
        if (session == null || !session.optString("id").equals(command.optString("sessionId"))) {
            throw new Rejected("session", "Questa sessione non è più attiva");
        }
        prepare(state, nowMillis);
        JSONObject control = control(state);
        JSONObject rest = control.optJSONObject("rest");
        String type = command.optString("type");
        String phase = control.optString("phase");
        int index = currentIndex(state);
        // Set-bound commands need a current open set whose id matches the one the command was
        // built for.
        if ((type.equals("start") || type.equals("stop") || type.equals("complete"))
                && (index < 0 || !command.optString("setId").equals(control.optString("setId")))) {
            throw new Rejected("set", "La serie selezionata è cambiata");
        }
        switch (type) {
            case "start": {
                // Starting from stopped keeps elapsedMs, so time accumulates across stop and start
                // cycles.
                if (!phase.equals("ready") && !phase.equals("stopped")) {
                    throw new Rejected("phase", "Termina il recupero prima di avviare la serie");
                }
                control.put("phase", "running").put("startedAt", nowMillis);
                break;
            }
            case "stop": {
                if (!phase.equals("running")) throw new Rejected("phase", "Nessuna serie in esecuzione");
                // Adds the running span to elapsedMs, clamped at 0. For example, elapsedMs 5000,
                // startedAt 10000 and now 40000 give 35000.
                control.put("elapsedMs", control.optLong("elapsedMs")
                        + Math.max(0, nowMillis - control.optLong("startedAt", nowMillis)))
                        .put("startedAt", 0).put("phase", "stopped");
                break;
            }
            case "complete": {
                if (!phase.equals("stopped")) {
                    throw new Rejected("phase", "Ferma la serie prima di confermarla");
                }
                JSONArray sets = session.getJSONArray("sets");
                sets.getJSONObject(index).put("done", true)
                        .put("durationMs", control.optLong("elapsedMs"))
                        .put("completedAt", nowMillis);
                // Clearing setId makes prepare pick the next open set and reset the phase.
                // startRest then always begins a rest, even after the last set, leaving setId
                // empty so the rest later ends as finished.
                control.put("setId", "").put("phase", "ready").put("elapsedMs", 0).put("startedAt", 0);
                prepare(state, nowMillis);
                startRest(control, nowMillis);
                break;
            }
            case "pauseRest": {
                requireRest(command, rest, phase, "rest");
                // For example, until 100000 and now 70000 store remainingMs 30000. A rest with
                // nothing left is rejected instead of paused.
                long remaining = Math.max(0, rest.optLong("until") - nowMillis);
                if (remaining <= 0) throw new Rejected("phase", "Recupero già terminato");
                rest.put("remainingMs", remaining).put("paused", true);
                control.put("phase", "rest_paused");
                break;
            }
            case "resumeRest": {
                requireRest(command, rest, phase, "rest_paused");
                // The new deadline counts the stored remaining time from now, so time spent paused
                // is not deducted.
                rest.put("until", nowMillis + rest.optLong("remainingMs")).put("paused", false);
                control.put("phase", "rest");
                break;
            }
            case "extendRest": {
                // Passing the current phase as expected makes requireRest check only that the rest
                // exists and its id matches. The phase is checked on the next line.
                requireRest(command, rest, phase, phase);
                if (!phase.equals("rest") && !phase.equals("rest_paused")) {
                    throw new Rejected("phase", "Nessun recupero in corso");
                }
                long current = rest.optBoolean("paused") ? rest.optLong("remainingMs")
                        : Math.max(0, rest.optLong("until") - nowMillis);
                // Adds 15 s, capped at ten minutes: 590000 remaining becomes 600000. Writing both
                // remainingMs and until keeps the paused and running views consistent, and the
                // paused flag is unchanged.
                long next = Math.min(10 * 60_000L, current + 15_000L);
                rest.put("remainingMs", next).put("until", nowMillis + next);
                break;
            }
            case "endRest": {
                requireRest(command, rest, phase, phase);
                if (!phase.equals("rest") && !phase.equals("rest_paused")) {
                    throw new Rejected("phase", "Nessun recupero in corso");
                }
                // Removing the rest object means later rest commands fail requireRest until a new
                // rest starts.
                control.remove("rest");
                control.put("phase", control.optString("setId").isEmpty() ? "finished" : "ready");
                break;
            }
            case "rest": {
                // A manual rest is allowed from ready, finished or an existing rest. An existing
                // rest is replaced with a new id, so commands carrying the old restId are
                // rejected.
                if (phase.equals("running") || phase.equals("stopped")) {
                    throw new Rejected("phase", "Completa la serie prima del recupero");
                }
                startRest(control, nowMillis);
                break;
            }
            default: throw new Rejected("invalid", "Comando non riconosciuto");
        }
        // Reached only when no Rejected was thrown, so the revision counts completed commands.
        state.put("_nativeRevision", state.optLong("_nativeRevision") + 1);
    }

    private static void startRest(JSONObject control, long nowMillis) throws JSONException {
        // restSeconds is clamped to 30..600 and defaults to 90. For example, 20 becomes 30, giving
        // until = now + 30000.
        int seconds = Math.max(30, Math.min(600, control.optInt("restSeconds", 90)));
        control.put("phase", "rest").put("rest", new JSONObject().put("id", uuid())
                .put("until", nowMillis + seconds * 1000L).put("remainingMs", seconds * 1000L).put("paused", false));
    }

    private static void requireRest(JSONObject command, JSONObject rest, String phase, String expected) throws Rejected {
        // Rejects when there is no rest, when the command's restId differs, or when the phase is
        // not the one expected.
        if (rest == null || !rest.optString("id").equals(command.optString("restId")) || !phase.equals(expected)) {
            throw new Rejected("rest", "Il recupero è cambiato: aggiorna lo stato");
        }
    }

    public static JSONObject snapshot(JSONObject state, long nowMillis) throws JSONException {
        JSONObject out = new JSONObject().put("protocol", VERSION)
                .put("stateVersion", state.optLong("_nativeRevision")).put("sentAt", nowMillis)
                .put("active", JSONObject.NULL);
        JSONObject session = active(state);
        if (session == null) return out;
        // The copy keeps the added names and counts out of the stored state.
        JSONObject copy = copy(session);
        JSONArray sets = copy.getJSONArray("sets");
        int completed = 0;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            set.put("name", name(set.optString("exerciseId")));
            if (set.optBoolean("done")) completed++;
        }
        copy.put("completedSets", completed).put("totalSets", sets.length());
        return out.put("active", copy);
    }

    /**
     * Maps known exercise ids to display names, and any other id, including empty, to "Esercizio".
     */
    public static String name(String exerciseId) {
        switch (exerciseId) {
            case "press": return "Leg press";
            case "squat": return "Squat con bilanciere";
            case "lunges": return "Affondi con manubri";
            case "calf": return "Calf raise";
            case "bench": return "Panca piana con bilanciere";
            case "incline": return "Spinte con manubri";
            case "pushup": return "Piegamenti sulle braccia";
            case "pulley": return "Pulley basso";
            case "shoulder": return "Shoulder press";
            case "lateral": return "Alzate laterali";
            case "triceps": return "Push down ai cavi";
            case "row": return "Rematore con manubrio";
            case "deadlift": return "Stacco rumeno";
            case "lat": return "Lat machine";
            case "curl": return "Curl con manubri";
            case "crunch": return "Crunch a terra";
            default: return "Esercizio";
        }
    }
}
