/*
 * Checks how MainActivity hosts the web page. It must be the launcher target and load the asset
 * page together with the FormaAndroid bridge. It must serve only an allowlist of local assets,
 * with security headers. Links may reach the system browser only under strict conditions. Changes
 * to stored state must be announced to the page, and the back key must close open dialogs before
 * it navigates back or finishes the activity. WebView callbacks are invoked by hand through Host,
 * since Robolectric runs no real page.
 */
package it.icontrol.forma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launcherStartsThePageWithTheBridge() {
        Intent launch = Host.launcher();
        // Resolving the launcher intent must land on MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        WebView web = Host.web(Host.start());
        // The activity requests the start page by itself during setup, before any callback fires.
        assertEquals(Host.START, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("FormaAndroid"));
    }

    @Test public void servesOnlyAllowlistedLocalGetAssets() throws Exception {
        WebView web = Host.web(Host.start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Interception serves the page from the app's assets: status 200, HTML in UTF-8, nosniff
        // and a CSP limiting scripts to the same origin.
        WebResourceResponse page = client.shouldInterceptRequest(web, Host.request(Host.START, "GET", true, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        // The body must be the real index.html, recognised by a marker element it contains.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<dialog id=\"modal\">"));
        WebResourceResponse script = client.shouldInterceptRequest(web, Host.request("https://appassets.androidplatform.net/assets/app.js", "GET", false, false));
        assertEquals("application/javascript", script.getMimeType());
        // Each refusal is a 404 response rather than null: an asset not on the allowlist, a POST
        // to the page, and the same path on another host.
        for (String[] denied : new String[][] {{"https://appassets.androidplatform.net/assets/native-assets.json", "GET"},
                {Host.START, "POST"}, {"https://example.org/assets/index.html", "GET"}}) {
            assertEquals(denied[0] + " " + denied[1], 404, client.shouldInterceptRequest(web, Host.request(denied[0], denied[1], false, false)).getStatusCode());
        }
    }

    @Test public void linksOpenTheBrowserOrStayBlocked() {
        MainActivity activity = Host.startPage();
        WebView web = Host.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The start page itself is left to the WebView to load, which returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request(Host.START, "GET", true, false)));
        // Other pages on the asset host are opened in the browser under the same path and fragment
        // on the public site, and the call returns true.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://appassets.androidplatform.net/assets/admin.html#utenti", "GET", true, true)));
        assertEquals("https://app-host.example/app/palestra/admin.html#utenti", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, Host.request("https://appassets.androidplatform.net/assets/download.html", "GET", true, true));
        assertEquals("https://app-host.example/app/palestra/download.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // An outside https link in the main frame, with a user gesture, opens an ACTION_VIEW
        // intent.
        client.shouldOverrideUrlLoading(web, Host.request("https://example.org/guida", "GET", true, true));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/guida", browser.getDataString());
        // Plain http, a link without a gesture and one outside the main frame are all blocked:
        // each returns true and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("http://example.org/", "GET", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://example.org/", "GET", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://example.org/", "GET", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once a foreign page starts loading, the bridge is removed, so that page can't reach
        // native code.
        client.onPageStarted(web, "https://example.org/", null);
        assertNull(shadowOf(web).getJavascriptInterface("FormaAndroid"));
    }

    @Test public void changeNoticeAndWatchStatusReachThePage() throws Exception {
        MainActivity activity = Host.startPage();
        MainActivity.NativeBridge bridge = Host.bridge(activity);
        // Writing the diary preference directly, outside the bridge, must still make the activity
        // dispatch forma-native-state.
        RuntimeEnvironment.getApplication().getSharedPreferences("forma-diary", 0).edit().putString("state", Host.EMPTY).commit();
        Host.await(() -> "window.dispatchEvent(new Event('forma-native-state'))".equals(Host.lastScript(activity)));
        // Under Robolectric there is no Wear OS link, so refreshing is expected to settle on the
        // unavailable status.
        bridge.refreshWatch();
        Host.await(() -> bridge.watchStatus().startsWith("Collegamento Wear OS non disponibile"));
    }

    @Test public void backClosesADialogThenGoesBackThenLeaves() {
        MainActivity activity = Host.startPage();
        WebView web = Host.web(activity);
        // Back first asks the page, through evaluated script, whether the animation or modal
        // dialog was open and closed; the answer arrives through the callback.
        activity.onBackPressed();
        assertTrue(Host.lastScript(activity).contains("#exercise-animation"));
        assertTrue(Host.lastScript(activity).contains("#modal"));
        // A true answer means the page used the back press: no WebView navigation, and the
        // activity keeps running.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(true);
        // With a false answer and history available, back becomes goBack.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // With a false answer and no history, the activity finishes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
