/*
 * Keeps the diary JSON under the key "state" in the private "forma-diary" preferences, and every
 * public access runs under one static lock. write accepts a whole state from the page only when
 * its _nativeRevision equals the stored one, and on change stores it with the revision raised by
 * one. execute applies one command through WorkoutProtocol, ignores ids already listed in a
 * bounded receipt list, and returns a snapshot with acknowledgement fields. publish sends that
 * snapshot through WearTransport.
 */
package it.icontrol.forma;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneStore {
    /**
     * Java monitors are reentrant, so write and snapshot can call read while already holding the
     * lock.
     */
    private static final Object LOCK = new Object();
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("forma-diary", Context.MODE_PRIVATE); }
    public static String read(Context c) { synchronized (LOCK) { return prefs(c).getString("state", null); } }
    public static boolean write(Context c, String raw) { synchronized (LOCK) { try {
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MainActivity.MAX_BACKUP) return false;
        JSONObject incoming = new JSONObject(raw); JSONObject current = read(c) == null ? null : new JSONObject(read(c));
        if (incoming.optInt("version") != 1 || incoming.optJSONArray("routines") == null || incoming.optJSONArray("history") == null) return false;
        // Optimistic check: with a stored revision of 5, an incoming 5 is saved as 6 and an
        // incoming 4 is rejected; with no stored state the page must send 0 or omit the field.
        long expected = current == null ? 0 : current.optLong("_nativeRevision");
        if (incoming.optLong("_nativeRevision") != expected) return false;
        WorkoutProtocol.prepare(incoming, System.currentTimeMillis()); validateActive(incoming);
        // An unchanged state returns true with no commit and no revision bump.
        if (current != null && incoming.toString().equals(current.toString())) return true;
        incoming.put("_nativeRevision", expected + 1L);
        return prefs(c).edit().putString("state", incoming.toString()).commit();
    } catch (Exception e) { return false; } } }
    /**
     * The active workout must have 1 to 160 sets with unique ids, finite weight from 0 to 500, and
     * whole-number reps from 1 to 100; a set whose name resolves to "Esercizio" is also rejected.
     */
    private static void validateActive(JSONObject state) throws Exception { JSONObject active = WorkoutProtocol.active(state); if (active == null) return; JSONArray s = active.getJSONArray("sets"); if (s.length()<1||s.length()>160) throw new IllegalArgumentException(); Set<String> ids=new HashSet<>(); for(int i=0;i<s.length();i++){ JSONObject set=s.getJSONObject(i); double w=set.getDouble("weight"), r=set.getDouble("reps"); if("Esercizio".equals(WorkoutProtocol.name(set.optString("exerciseId"))) || !Double.isFinite(w)||w<0||w>500||!Double.isFinite(r)||r<1||r>100||r!=Math.floor(r)||!ids.add(set.getString("id"))) throw new IllegalArgumentException(); } }
    public static JSONObject snapshot(Context c) { synchronized (LOCK) { try { String s=read(c); return WorkoutProtocol.snapshot(s==null?new JSONObject():new JSONObject(s),System.currentTimeMillis()); } catch(Exception e){ return new JSONObject(); } } }
    /**
     * Without stored state the command is rejected with code "session", and a repeated id is
     * acknowledged without being applied again. Receipts keep the last 127 ids plus the new one,
     * so with 128 stored the oldest is dropped. Rejected supplies its own code and message; any
     * other failure answers "error" with a generic message.
     */
    public static JSONObject execute(Context c, JSONObject command) { synchronized (LOCK) { String id=command.optString("id"); String code="error", message="Impossibile salvare il comando. Riprova."; try { String raw=read(c); if(raw==null)throw new WorkoutProtocol.Rejected("session","Apri Forma sul telefono e avvia una scheda"); JSONArray ids=new JSONArray(prefs(c).getString("receipts","[]")); for(int i=0;i<ids.length();i++) if(id.equals(ids.optString(i))) return reply(c,id,"accepted","Comando già confermato"); JSONObject state=new JSONObject(raw); WorkoutProtocol.apply(state,command,System.currentTimeMillis()); validateActive(state); JSONArray kept=new JSONArray(); for(int i=Math.max(0,ids.length()-127);i<ids.length();i++)kept.put(ids.getString(i)); kept.put(id); if(!prefs(c).edit().putString("state",state.toString()).putString("receipts",kept.toString()).commit())throw new IllegalStateException("Salvataggio non riuscito"); code="accepted"; message="Sincronizzato"; } catch(WorkoutProtocol.Rejected e){ code=e.code; message=e.getMessage(); } catch(Exception e){ code="error"; } return reply(c,id,code,message); } }
    /**
     * Builds the reply from a fresh snapshot, so it reflects the state after the command.
     */
    private static JSONObject reply(Context c,String id,String code,String message){ JSONObject o=snapshot(c); try{ o.put("ackId",id).put("ackStatus",code).put("ackMessage",message);}catch(Exception ignored){} return o; }
    /**
     * Runtime failures while sending are ignored so callers never fail because of the watch link.
     */
    public static void publish(Context c) { try { WearTransport.publish(c, snapshot(c)); } catch (RuntimeException ignored) { } }
}
