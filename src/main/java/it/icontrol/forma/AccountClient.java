/*
 * Sends account requests to a JSON HTTPS service and keeps the session token in private
 * SharedPreferences. request validates the input, takes a permit from QUEUE and hands the work to
 * a single background thread. That thread calls exchange, releases the permit in finally, and then
 * reports the result. exchange sends the body, reads a size-capped JSON reply, stores or clears
 * the token, and strips the token from what callers receive.
 */
package it.icontrol.forma;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AccountClient {
    /**
     * The route is appended directly to this base, so an override through the forma.endpoint
     * property must end with a slash.
     */
    private static final String ENDPOINT = System.getProperty("forma.endpoint", "https://service.example/app/palestra/api/");
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("me", "register", "login", "logout", "profile", "password", "delete"));
    /**
     * One thread, so accepted requests run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    // Limits how many requests may be pending at once.
    private static final Semaphore QUEUE = new Semaphore(4);

    public interface Callback { void done(String id, JSONObject result); }

    private AccountClient() {}

    /**
     * The id must be 36 characters drawn from hex digits and hyphens, in any positions. The body
     * is limited by UTF-8 bytes, not chars: 3000 "è" characters make 6000 bytes and pass. A null
     * route fails the contains check.
     */
    static boolean validRequest(String id, String route, String body) {
        return id != null && id.matches("[0-9a-fA-F-]{36}") && ROUTES.contains(route) && body != null && body.getBytes(StandardCharsets.UTF_8).length <= 8192;
    }

    private static JSONObject error(String message) {
        JSONObject object = new JSONObject();
        try { object.put("error", message); } catch (Exception ignored) { }
        return object;
    }

    /**
     * Rejected requests get their callback on the caller's thread; accepted ones get it on the
     * executor thread.
     */
    public static void request(Context context, String id, String route, String body, Callback callback) {
        if (!validRequest(id, route, body)) {
            callback.done(id, error("Richiesta account non valida"));
            return;
        }
        // This does not block: while four requests hold permits, a fifth is refused at once.
        if (!QUEUE.tryAcquire()) {
            callback.done(id, error("Attendi il completamento della richiesta precedente."));
            return;
        }
        // The queued task holds only the application context, not the one passed in.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            HttpsURLConnection connection = null;
            JSONObject result;
            try {
                SharedPreferences preferences = appContext.getSharedPreferences("forma-account", Context.MODE_PRIVATE);
                connection = (HttpsURLConnection) new URL(ENDPOINT + route).openConnection();
                result = exchange(preferences, route, body, connection);
            } catch (Exception ignored) {
                result = error("Gestione utenti non raggiungibile. Controlla Internet e che il servizio Forma sia attivo sul server.");
            } finally {
                if (connection != null) connection.disconnect();
                // The permit is released before the callback runs, so the callback can issue a new
                // request.
                QUEUE.release();
            }
            callback.done(id, result);
        });
    }

    static JSONObject exchange(SharedPreferences preferences, String route, String body, HttpsURLConnection connection) throws Exception {
        String token = preferences.getString("session", "");
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // An empty body selects GET; any other body is sent as a POST.
        connection.setRequestMethod(body.isEmpty() ? "GET" : "POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Forma-Client", "android");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (!body.isEmpty()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int status = connection.getResponseCode();
        String type = connection.getContentType();
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IllegalStateException();
        JSONObject result;
        try (InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream(); ByteArrayOutputStream value = new ByteArrayOutputStream()) {
            if (stream == null) throw new IllegalStateException();
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1;) {
                // The check runs before writing, so exactly 65536 bytes are allowed and one more
                // throws.
                if (value.size() + read > 65536) throw new IllegalStateException();
                value.write(buffer, 0, read);
            }
            result = new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
        }
        String sessionToken = result.optString("sessionToken", "");
        // Removing the token keeps it out of the result handed to callbacks.
        result.remove("sessionToken");
        if (!sessionToken.isEmpty()) {
            // A token that is not 43 base64url characters, or one that fails to save, replaces the
            // whole reply with an error.
            if (!sessionToken.matches("[A-Za-z0-9_-]{43}") || !preferences.edit().putString("session", sessionToken).commit()) {
                result = error("Accesso non salvato. Riprova.");
            }
        } else if (status >= 200 && status < 300 && ("logout".equals(route) || "delete".equals(route) || ("me".equals(route) && result.isNull("user")))) {
            preferences.edit().remove("session").commit();
        } else if (status == 401 && !"login".equals(route) && !"register".equals(route)) {
            preferences.edit().remove("session").commit();
        }
        // This replaces the whole body of an error reply that has no "error" field.
        if (status >= 400 && !result.has("error")) result = error("Accesso al server non riuscito.");
        return result;
    }
}
