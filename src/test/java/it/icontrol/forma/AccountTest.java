/*
 * Drives the account feature end to end through the page bridge against an HTTPS account server
 * started in the same process. A one-time class setup points the app at that server through the
 * forma.endpoint property. send() posts a route through NativeBridge.accountRequest, then parses
 * the forma-account-response event that the activity evaluates back into the page. Each request
 * carries a fresh random id, so the awaited script can be told apart from earlier replies. The
 * tests check both the reply and what ends up in the forma-account preferences.
 */
package it.icontrol.forma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.AccountServer;

/** Conscrypt is off: with it as the first provider, the JDK's HTTPS server of the stand-in drops the handshake. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    @BeforeClass public static void accountServer() throws Exception {
        // An endpoint that is already set wins, and then no server is started here; the property
        // is process-wide, so later classes in the same JVM keep whatever was set first.
        if (System.getProperty("forma.endpoint") != null) return;
        // Port 0 lets the OS choose a free port, and the real port is read back from the bound
        // address; the keystore path comes from the forma.stub.keystore property.
        int port = AccountServer.start(0, System.getProperty("forma.stub.keystore"), "changeit").getAddress().getPort();
        System.setProperty("forma.endpoint", "https://localhost:" + port + AccountServer.PATH);
    }

    /** Sends a route through the bridge as the page does and returns the page's forma-account-response detail. */
    private static JSONObject send(MainActivity activity, String route, String body) throws Exception {
        String id = UUID.randomUUID().toString();
        Host.bridge(activity).accountRequest(id, route, body);
        // Replies arrive asynchronously on the main looper, so this waits until the last evaluated
        // script mentions this request's id.
        Host.await(() -> String.valueOf(Host.lastScript(activity)).contains(id));
        String script = Host.lastScript(activity);
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('forma-account-response',{detail:"));
        // Takes the JSON between the 8-character "{detail:" prefix and the final "}))" of the
        // dispatch call, so the detail must be one JSON object literal.
        JSONObject detail = new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))")));
        assertEquals(id, detail.getString("id"));
        return detail.getJSONObject("response");
    }

    @Test public void registerMeLogoutThroughTheBridge() throws Exception {
        MainActivity activity = Host.startPage();
        SharedPreferences account = RuntimeEnvironment.getApplication().getSharedPreferences("forma-account", 0);
        String email = UUID.randomUUID() + "@forma.test";
        JSONObject registered = send(activity, "register", "{\"email\":\"" + email + "\",\"password\":\"segreta123\",\"name\":\"Anna\"}");
        assertEquals(email, registered.getJSONObject("user").getString("email"));
        // The session token must stay on the native side: the page's reply has none, yet the
        // preferences hold a 43-character URL-safe token.
        assertFalse(registered.has("sessionToken"));
        assertTrue(account.getString("session", "").matches("[A-Za-z0-9_-]{43}"));
        assertEquals("Anna", send(activity, "me", "").getJSONObject("user").getString("name"));
        // After logout the stored session must be gone and "me" must answer with a null user.
        send(activity, "logout", "");
        assertFalse(account.contains("session"));
        assertTrue(send(activity, "me", "").isNull("user"));
    }

    @Test public void errorsReachThePage() throws Exception {
        MainActivity activity = Host.startPage();
        // The server's message for an unknown login must reach the page unchanged in the error
        // field.
        assertEquals("Email o password non corretti", send(activity, "login", "{\"email\":\"nessuno@forma.test\",\"password\":\"sbagliata\"}").getString("error"));
        SharedPreferences account = RuntimeEnvironment.getApplication().getSharedPreferences("forma-account", 0);
        // A session the server doesn't know makes logout fail with the re-login message, and the
        // app is expected to drop the stored value.
        account.edit().putString("session", "scaduta").commit();
        assertEquals("Accedi di nuovo", send(activity, "logout", "").getString("error"));
        assertFalse(account.contains("session"));
        String[] answer = new String[2];
        // The assertions run with no await, so an invalid request id must be answered
        // synchronously through the callback, echoing that same id.
        AccountClient.request(activity, "non-valido", "me", "", (id, result) -> { answer[0] = id; answer[1] = result.optString("error"); });
        assertEquals("non-valido", answer[0]);
        assertEquals("Richiesta account non valida", answer[1]);
    }
}
