/*
 * Shared helpers that let the Robolectric tests drive MainActivity the way the Android host would.
 * They resolve and launch the launcher activity, find its WebView and fire page-load callbacks by
 * hand. They also fetch the FormaAndroid bridge and read the last script the activity evaluated.
 * await is where queued asynchronous work actually runs, by idling the main looper in a polling
 * loop. request builds fake WebResourceRequest objects for the interception and navigation checks.
 */
package it.icontrol.forma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: the launcher, the WebView's page-load callbacks, and waiting for the UI thread. */
final class Host {
    /**
     * The page's address on the WebView asset domain; load() reports this URL, so the activity
     * treats the load as its own page.
     */
    static final String START = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * A minimal diary with no _nativeRevision field.
     */
    static final String EMPTY = "{\"version\":1,\"routines\":[],\"history\":[]}";

    private Host() {}

    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * setup() runs create, start and resume, so the WebView exists and its first load has been
     * requested.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get(); }

    static WebView web(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Relies on the layout: the content frame's first child is a FrameLayout whose first child
        // is the WebView, and any other layout breaks these casts.
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Starts the app and lets the WebView finish loading index.html. */
    static MainActivity startPage() { return load(start()); }

    static MainActivity load(MainActivity activity) {
        WebView web = web(activity);
        // Robolectric's WebView loads nothing, so started then finished is invoked by hand to
        // mimic a real load.
        shadowOf(web).getWebViewClient().onPageStarted(web, START, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, START);
        return activity;
    }

    static MainActivity.NativeBridge bridge(MainActivity activity) {
        // Works only while the activity registers its interface under the name FormaAndroid.
        return (MainActivity.NativeBridge) shadowOf(web(activity)).getJavascriptInterface("FormaAndroid");
    }

    /**
     * Null until the activity has evaluated some script, which is why some callers wrap it in
     * String.valueOf.
     */
    static String lastScript(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 000 ms, and drains queued main-thread work before each
        // check so posted callbacks have run.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // After the deadline, the condition is checked once more so that a failure reports "timed
        // out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            // There are never headers or redirects; only the URL, method, main-frame flag and
            // gesture flag vary.
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
