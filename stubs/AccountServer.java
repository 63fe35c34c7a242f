/*
 * Stand-in for the Forma account service, the maker's server, which can't be had here: a small
 * HTTPS server (the JDK's com.sun.net.httpserver) that keeps users and sessions in memory and
 * answers the routes AccountClient calls under /app/palestra/api/: 401 when a route needs a
 * session and has none, 403 for a wrong password.
 * Start it with the README's command; the tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AccountServer {
    public static final String PATH = "/app/palestra/api/";
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /** Listens on the loopback address; port 0 picks a free one. */
    public static HttpsServer start(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AccountServer accounts = new AccountServer();
        server.createContext(PATH, accounts::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "target/account-stub.p12";
        HttpsServer server = start(port, keystore, "changeit");
        System.out.println("Account stand-in on https://localhost:" + server.getAddress().getPort() + PATH);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            answer = route(exchange.getRequestURI().getPath().substring(PATH.length()), body, bearer(exchange)).toString();
        } catch (Failure failure) {
            status = failure.status;
            answer = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception malformed) {
            status = 400;
            answer = "{\"error\":\"Richiesta non valida\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private JSONObject route(String route, JSONObject body, String token) throws Exception {
        String email = sessions.get(token);
        JSONObject user = email == null ? null : users.get(email);
        switch (route) {
            case "me":
                return new JSONObject().put("user", user == null ? JSONObject.NULL : visible(user));
            case "register": {
                String newEmail = body.optString("email").trim().toLowerCase(Locale.ROOT);
                String password = body.optString("password");
                String name = body.optString("name").trim();
                if (!newEmail.matches("[^@\\s]+@[^@\\s]+") || password.length() < 8 || name.isEmpty()) {
                    throw new Failure(400, "Inserisci nome, email valida e password di almeno 8 caratteri");
                }
                JSONObject created = new JSONObject().put("email", newEmail).put("name", name).put("password", password);
                if (users.putIfAbsent(newEmail, created) != null) throw new Failure(409, "Email già registrata");
                return session(created);
            }
            case "login": {
                JSONObject found = users.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
                if (found == null || !found.getString("password").equals(body.optString("password"))) {
                    throw new Failure(403, "Email o password non corretti");
                }
                return session(found);
            }
            default:
                break;
        }
        if (!route.matches("logout|profile|password|delete")) throw new Failure(404, "Percorso sconosciuto");
        if (user == null) throw new Failure(401, "Accedi di nuovo");
        switch (route) {
            case "logout":
                sessions.remove(token);
                return new JSONObject().put("ok", true);
            case "profile": {
                String name = body.optString("name").trim();
                if (name.isEmpty()) throw new Failure(400, "Inserisci il nome");
                user.put("name", name);
                return new JSONObject().put("user", visible(user));
            }
            case "password": {
                checkPassword(user, body);
                if (body.optString("newPassword").length() < 8) throw new Failure(400, "La nuova password deve avere almeno 8 caratteri");
                user.put("password", body.optString("newPassword"));
                return new JSONObject().put("ok", true);
            }
            default: {
                checkPassword(user, body);
                users.remove(email);
                sessions.values().removeIf(email::equals);
                return new JSONObject().put("ok", true);
            }
        }
    }

    private static void checkPassword(JSONObject user, JSONObject body) throws Exception {
        if (!user.getString("password").equals(body.optString("password"))) throw new Failure(403, "Password non corretta");
    }

    /** A new session: 32 random bytes, URL-safe Base64 without padding, 43 characters. */
    private JSONObject session(JSONObject user) throws Exception {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user.getString("email"));
        return new JSONObject().put("user", visible(user)).put("sessionToken", token);
    }

    private static JSONObject visible(JSONObject user) throws Exception {
        return new JSONObject().put("email", user.getString("email")).put("name", user.getString("name"));
    }
}
