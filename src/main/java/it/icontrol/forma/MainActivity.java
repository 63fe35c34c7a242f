/*
 * Hosts a single-page web UI in a full-screen WebView, serves it only from packaged assets under
 * one fixed https origin, and exposes a JavaScript bridge named FormaAndroid to that page. The
 * page reads and writes diary state and sends workout commands through PhoneStore. Native changes
 * (edits to the preferences' "state" key, watch capability changes, account replies, backup
 * results) reach the page as DOM events through evaluateJavascript, and each of these is gated on
 * trustedPage(). Backup export has two steps: saveBackup writes the JSON to a cache file and opens
 * the document picker, then onActivityResult copies that file to the chosen URI on a worker
 * thread.
 */
package it.icontrol.forma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Fixed origin for packaged assets; localOrigin() compares every URL against it, and PREFIX is
     * the path under which asset names are resolved.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + HOST + "/assets/index.html";
    private static final String PREFIX = "/assets/";
    /**
     * Request code that links the picker launched by saveBackup to its result in onActivityResult.
     */
    private static final int EXPORT_REQUEST = 41;
    /**
     * Base of the public site that openLink rewrites local download and admin pages onto.
     */
    private static final String PUBLIC = "https://app-host.example/app/palestra/";
    /**
     * pageReady is set only by onPageFinished on the index page and cleared at every page start
     * and in onDestroy, so trustedPage() fails while a load is in progress.
     */
    private WebView webView; private File pendingBackup; private volatile boolean pageReady;
    /**
     * 4 MiB, or 4,194,304 bytes, limits diary JSON both here and in PhoneStore.write.
     */
    static final int MAX_BACKUP = 4 * 1024 * 1024;
    /**
     * pageTrusted is set as soon as the index page starts loading, so bridge calls work before
     * onPageFinished, while UI-thread callbacks use trustedPage(), which also needs pageReady.
     * assets is the allowlist read from native-assets.json.
     */
    private volatile boolean pageTrusted; private boolean exporting; private final Set<String> assets = new HashSet<>();
    /**
     * Volatile because capability callbacks write it while the bridge thread reads it.
     */
    private volatile String watchStatus = "Verifica collegamento…";
    private CapabilityClient.OnCapabilityChangedListener capabilityListener;
    private SharedPreferences.OnSharedPreferenceChangeListener diaryListener;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The pending file is kept only when the activity is recreated mid-export, since
        // onActivityResult still has to read it; otherwise a leftover from an interrupted export
        // is removed.
        pendingBackup = new File(getCacheDir(), "pending-export.json"); exporting = state != null && state.getBoolean("exporting");
        if (!exporting && pendingBackup.exists()) pendingBackup.delete();
        // A missing or malformed manifest aborts onCreate, because without it no asset could be
        // served.
        try (InputStream input = getAssets().open("native-assets.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; for (int n; (n = input.read(b)) != -1;) out.write(b,0,n);
            JSONArray a = new JSONArray(out.toString("UTF-8")); for (int i = 0; i < a.length(); i++) assets.add(a.getString(i));
        } catch (Exception e) { throw new IllegalStateException("Pacchetto Forma incompleto", e); }
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(8,24,43));
        webView = new WebView(this); root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        // The window draws edge-to-edge, so the root is padded by system bars, cutout and
        // keyboard; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); view.setPadding(i.left,i.top,i.right,i.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        }); root.requestApplyInsets();
        // The bridge is registered before the first load so that index.html can see it; file and
        // content access, mixed content and popup windows are all disabled.
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); WebView.setWebContentsDebuggingEnabled(false); webView.setBackgroundColor(Color.rgb(8,24,43)); webView.addJavascriptInterface(new NativeBridge(), "FormaAndroid"); webView.setWebViewClient(new LocalClient());
        // Any change to the "state" key, including commits from PhoneStore.write and execute,
        // which use the same preferences file, tells the page to re-read.
        diaryListener = (p, k) -> { if ("state".equals(k)) nativeStateChanged(); };
        getSharedPreferences("forma-diary", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(diaryListener);
        // Failures while registering the listener are ignored, so the status keeps its initial
        // text until refreshWatchConnection runs.
        try { capabilityListener = c -> { watchStatus = c.getNodes().isEmpty() ? "Watch non raggiungibile: apri Forma sul Galaxy Watch6" : "Galaxy Watch collegato"; nativeStateChanged(); }; Wearable.getCapabilityClient(this).addListener(capabilityListener, "forma_watch_v1"); } catch (Exception ignored) { }
        webView.loadUrl(START);
    }
    /**
     * An explicit port, even 443, fails this check because getPort() then returns that port
     * instead of -1.
     */
    private boolean localOrigin(Uri u) { return "https".equals(u.getScheme()) && HOST.equals(u.getHost()) && u.getPort() == -1 && u.getUserInfo() == null; }
    private boolean trustedPage() { if (webView == null || webView.getUrl() == null) return false; Uri u = Uri.parse(webView.getUrl()); return pageReady && localOrigin(u) && "/assets/index.html".equals(u.getPath()); }
    // Local download/admin pages are opened from the public site in the browser; other links must be https.
    private void openLink(Uri u) { if (localOrigin(u)) { String p=u.getPath(); if(!"/assets/download.html".equals(p)&&!"/assets/admin.html".equals(p)) return; u=Uri.parse(PUBLIC+p.substring(PREFIX.length())+(u.getFragment()==null?"":"#"+u.getEncodedFragment())); } if(!"https".equals(u.getScheme())) return;
        // A local download page with a fragment, for example download.html#x, becomes PUBLIC plus
        // "download.html#x". If no app can open the link, a toast is shown instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Nessun browser disponibile.", Toast.LENGTH_LONG).show(); } }
    private final class LocalClient extends WebViewClient {
        /**
         * Only main-frame navigation to the index stays in the WebView. Every other navigation is
         * cancelled, and only the main-frame ones made with a user gesture are passed to openLink.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { Uri u=r.getUrl(); if(r.isForMainFrame()&&localOrigin(u)&&"/assets/index.html".equals(u.getPath())) return false; if(r.isForMainFrame()&&r.hasGesture()) openLink(u); return true; }
        // Only assets listed in native-assets.json are served; everything else is a 404.
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { Uri u=r.getUrl(); if(!localOrigin(u)||!"GET".equals(r.getMethod())) return missing(); String p=u.getPath(); if(p==null||!p.startsWith(PREFIX)) return missing(); String n=p.substring(PREFIX.length()); if(!assets.contains(n)||n.contains("..")||n.contains("\\")) return missing();
            // The CSP limits every source to the asset origin and sets connect-src 'none', so the
            // page has no network access of its own. Only text, JavaScript and JSON get a UTF-8
            // charset, and an asset that fails to open becomes a 404.
            try { Map<String,String> h=new HashMap<>(); h.put("Cache-Control","no-store"); h.put("X-Content-Type-Options","nosniff"); h.put("Content-Security-Policy","default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"); String mime=mime(n); return new WebResourceResponse(mime, mime.startsWith("text/")||mime.contains("javascript")||mime.contains("json") ? "UTF-8" : null, 200, "OK", h, getAssets().open(n)); }
            catch (Exception e) { return missing(); } }
        /**
         * Leaving the index stops the load and removes the bridge from the WebView.
         */
        @Override public void onPageStarted(WebView v, String url, Bitmap icon) { pageReady=false; Uri u=Uri.parse(url); pageTrusted=localOrigin(u)&&"/assets/index.html".equals(u.getPath()); if(!pageTrusted){ v.stopLoading(); v.removeJavascriptInterface("FormaAndroid"); } }
        @Override public void onPageFinished(WebView v, String url) { Uri u=Uri.parse(url); pageReady=localOrigin(u)&&"/assets/index.html".equals(u.getPath()); }
    }
    /**
     * Empty 404 used for every rejected request.
     */
    private WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])); }
    /**
     * Chosen by extension, ignoring case, so "Logo.PNG" maps to image/png; unknown extensions fall
     * back to application/octet-stream, which gets no charset in shouldInterceptRequest.
     */
    private String mime(String n) { String x=n.toLowerCase(Locale.ROOT);
        return x.endsWith(".html")?"text/html":x.endsWith(".js")?"application/javascript":x.endsWith(".css")?"text/css":x.endsWith(".json")?"application/json":x.endsWith(".svg")?"image/svg+xml":x.endsWith(".png")?"image/png":x.endsWith(".jpg")?"image/jpeg":x.endsWith(".ttf")?"font/ttf":"application/octet-stream"; }
    /**
     * The character count is checked before encoding to bound the work; the UTF-8 byte count is
     * checked too because one character can need several bytes. Any parse error or wrong field
     * type gives false.
     */
    private boolean validDiary(String j) { if(j==null||j.length()>MAX_BACKUP||j.getBytes(StandardCharsets.UTF_8).length>MAX_BACKUP) return false;
        try { JSONObject o=new JSONObject(j); return o.getInt("version")==1&&o.get("routines") instanceof JSONArray&&o.get("history") instanceof JSONArray; } catch(Exception e){return false;}
    }
    /**
     * Bridge methods run on a WebView background thread, so UI work is posted with runOnUiThread.
     */
    public final class NativeBridge {
        @JavascriptInterface public String readState() { return pageTrusted ? PhoneStore.read(MainActivity.this) : null; }
        /**
         * Publishes only after the store accepted and committed the write.
         */
        @JavascriptInterface public boolean writeState(String json) { if (!pageTrusted || !validDiary(json)) return false; boolean ok = PhoneStore.write(MainActivity.this, json); if (ok) PhoneStore.publish(MainActivity.this); return ok; }
        /**
         * Input is capped at 8192 characters; any parse or execution failure answers "{}".
         */
        @JavascriptInterface public String workoutCommand(String raw) { if (!pageTrusted || raw == null || raw.length() > 8192) return "{}"; try { JSONObject r = PhoneStore.execute(MainActivity.this, new JSONObject(raw)); PhoneStore.publish(MainActivity.this); return r.toString(); } catch (Exception e) { return "{}"; } }
        /**
         * Returns the last text set by the capability callbacks or refreshWatchConnection.
         */
        @JavascriptInterface public String watchStatus() { return watchStatus; }
        @JavascriptInterface public void refreshWatch() { if (pageTrusted) runOnUiThread(() -> refreshWatchConnection()); }
        /**
         * The reply is delivered as a forma-account-response event carrying id and response, and
         * is dropped if the page is no longer trusted when it arrives.
         */
        @JavascriptInterface public void accountRequest(String id, String route, String body) { if (!pageTrusted) return; AccountClient.request(MainActivity.this, id, route, body, (callId, response) -> runOnUiThread(() -> { if (!trustedPage()) return; try { JSONObject detail = new JSONObject(); detail.put("id", callId); detail.put("response", response); webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('forma-account-response',{detail:"+detail.toString()+"}))", null); } catch (Exception ignored) { } })); }
        @JavascriptInterface public void saveBackup(String json) {
            // Validation runs on the bridge thread; the file write and picker launch run on the UI
            // thread, where exporting makes a second call during an export return with no result
            // event.
            if(!validDiary(json)){result("error");return;}
            runOnUiThread(()->{if(!trustedPage()||exporting)return;exporting=true;try{byte[] bytes=json.getBytes(StandardCharsets.UTF_8);if(bytes.length>MAX_BACKUP)throw new IllegalArgumentException();try(FileOutputStream out=new FileOutputStream(pendingBackup)){out.write(bytes);}
                // The suggested file name embeds the current date in yyyy-MM-dd form.
                Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("application/json");intent.putExtra(Intent.EXTRA_TITLE,"forma-backup-"+new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date())+".json");startActivityForResult(intent,EXPORT_REQUEST);}
                catch(Exception e){exporting=false;pendingBackup.delete();result("error");}});
        }
    }
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(requestCode!=EXPORT_REQUEST) return;
        // Cancelling, or getting no target URI, drops the cache file and reports "cancelled".
        if(resultCode!=RESULT_OK||data==null||data.getData()==null){exporting=false;pendingBackup.delete();result("cancelled");return;}
        // The copy runs off the UI thread; mode "wt" truncates the target, an empty or oversized
        // file counts as an error, and the cache file is deleted in finally whatever the outcome.
        Uri target=data.getData(); new Thread(()->{String status="error"; try{if(pendingBackup.length()>MAX_BACKUP)throw new IllegalArgumentException();byte[] bytes=Files.readAllBytes(pendingBackup.toPath());if(bytes.length==0)throw new IllegalArgumentException();try(OutputStream out=getContentResolver().openOutputStream(target,"wt")){if(out==null)throw new IllegalStateException();out.write(bytes);out.flush();}status="saved";}
            catch(Exception e){status="error";} finally{pendingBackup.delete();} String finalStatus=status;runOnUiThread(()->{exporting=false;result(finalStatus);});},"FormaBackup").start();
    }
    /**
     * JSONObject.quote turns the status into a valid JavaScript string literal inside the event
     * script.
     */
    private void result(String status){runOnUiThread(()->{if(trustedPage())webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('forma-backup-result',{detail:"+JSONObject.quote(status)+"}))",null);});}
    /**
     * Keeps the export flag across recreation so onCreate keeps the pending file.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putBoolean("exporting",exporting);super.onSaveInstanceState(state);}
    @Override protected void onPause(){webView.onPause(); super.onPause(); }
    private void nativeStateChanged(){ runOnUiThread(() -> { if(trustedPage()) webView.evaluateJavascript("window.dispatchEvent(new Event('forma-native-state'))",null); }); }
    private void refreshWatchConnection(){
        try{
            // FILTER_REACHABLE counts only nodes that are reachable at the moment; both outcomes
            // update the status and notify the page.
            Task<CapabilityInfo> task=Wearable.getCapabilityClient(this).getCapability("forma_watch_v1",CapabilityClient.FILTER_REACHABLE);
            task.addOnSuccessListener(c->{watchStatus=c.getNodes().isEmpty()?"Watch non raggiungibile: apri Forma sul Galaxy Watch6":"Galaxy Watch collegato";nativeStateChanged();}).addOnFailureListener(e->{watchStatus="Collegamento Wear OS non disponibile. Verifica Google Play Services.";nativeStateChanged();});
            // Runs right after the query is issued, without waiting for its outcome.
            PhoneStore.publish(this);
        }catch(Exception e){watchStatus="Collegamento Wear OS non disponibile";nativeStateChanged();}
    }
    /**
     * Each resume refreshes the watch link and asks the page to re-read its state.
     */
    @Override protected void onResume(){super.onResume();if(webView!=null){webView.onResume();refreshWatchConnection();nativeStateChanged();}}
    /**
     * The script first closes an open animation dialog, then an open modal, and returns "true" to
     * consume the press; otherwise WebView history goes back, or the activity handles the press.
     */
    @Override public void onBackPressed(){webView.evaluateJavascript("(function(){var animation=document.querySelector('#exercise-animation');if(animation&&animation.open){animation.close();return true;}var modal=document.querySelector('#modal');if(modal&&modal.open){modal.close();return true;}return false;})()",value->{if("true".equals(value))return;if(webView.canGoBack())webView.goBack();else super.onBackPressed();});}
    /**
     * Clearing both flags and removing the bridge before destroy makes any late callback fail
     * trustedPage() or pageTrusted.
     */
    @Override protected void onDestroy(){if (capabilityListener!=null) try{Wearable.getCapabilityClient(this).removeListener(capabilityListener,"forma_watch_v1");}catch(Exception ignored){} if (diaryListener!=null) getSharedPreferences("forma-diary", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(diaryListener); pageReady=false; pageTrusted=false; webView.removeJavascriptInterface("FormaAndroid"); webView.destroy(); super.onDestroy(); }
}
