/*
 * Robolectric tests for MainActivity against an in-process HTTP backend on localhost:8787. Each
 * test puts path-to-body entries into served, calls start() to build the activity and wait for the
 * WebView's first load, then drives the WebViewClient callbacks by hand. The checks cover loaded
 * URLs, evaluated script, window colours, stored preferences, launched intents and posted tokens.
 * served and posts are static, shared with the server thread and cleared before every test, while
 * the server itself lives for the whole class.
 */
package com.template.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Backend uji di localhost:8787 (alamat api_base_url): path → body, path lain 404
    private static final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Each POST is recorded as path, a space, then the body, for example /apk/demo/fcm-token
     * {"token":"x"}. The server thread appends while the test thread reads, hence the concurrent
     * list.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /**
     * These paths assume the app's apk_id resource is demo. With any other id every request would
     * 404 and the app would fall back to its built-in values.
     */
    private static final String CONFIG = "/apk/demo/config";
    private static final String INJECT = "/apk/demo/inject.js";
    private static final String BUTTONS = "[{\"type\":\"tel\",\"value\":\"123\",\"position\":\"speed-dial\"}]";
    /**
     * Twelve characters of opening, 250 of repeated comments and five of closing give 267
     * characters. The test with the bare "(function(){})();" shows that short body is rejected
     * while this one is kept.
     */
    private static final String GOOD_JS = "(function(){" + "/*x*/".repeat(50) + "})();";

    @BeforeClass
    public static void startBackend() throws Exception {
        // Binding a fixed port means the whole class fails at startup if 8787 is already taken.
        server = HttpServer.create(new InetSocketAddress("localhost", 8787), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = served.get(path);
            // Every POST is stored and answered 200 with {} whatever served holds, so token
            // uploads never see a 404.
            if ("POST".equals(ex.getRequestMethod())) {
                posts.add(path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{}";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A path missing from served gets 404 with length -1, which tells HttpServer there is
            // no body; writing the empty array then sends nothing.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            // Closing the exchange ends the response; without it the app's connection would wait
            // until its read timeout.
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop(0);
    }

    @Before
    public void reset() {
        // Clearing stops a body from one test leaking into the next. Some tests also clear
        // mid-test to make the backend answer 404.
        served.clear();
        posts.clear();
    }

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /** Start seperti launcher, lalu tunggu thread config sampai WebView memuat URL. */
    private void start() throws Exception {
        // Calling start() again within a test replaces activity, webView and web with a fresh
        // instance. SharedPreferences written by the first run are still there.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        // Waits at most 200 rounds of 25 ms, about 5 seconds. Each idle() runs whatever the
        // background config thread has posted to the main looper.
        for (int i = 0; i < 200 && web.getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    /**
     * Robolectric's WebView never issues real requests, so callbacks get this hand-made one. Only
     * the URL and main-frame flag vary; the flag is what separates page errors from sub-resource
     * errors.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private SharedPreferences prefs() {
        // Opens the same file the activity writes, named by PREFS_NAME, in private mode 0, so
        // tests read exactly what the app stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    @Test
    public void startLoadsActiveUrlFullScreenWithTaggedUserAgent() throws Exception {
        // active_url is preferred over target_url when both are present.
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"target_url\":\"https://t.test/\"}");
        start();
        assertEquals("https://a.test/", web.getLastLoadedUrl());
        // The app keeps the default user agent and appends a space-separated tag, which is why
        // only the ending is checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ExampleBrand-App"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The bar is still visible because nothing has called onPageFinished yet.
        assertEquals(View.VISIBLE, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getVisibility());
    }

    @Test
    public void startFallsBackToConfigTargetUrlThenToTheString() throws Exception {
        served.put(CONFIG, "{\"active_url\":null,\"target_url\":\"https://t.test/\"}");
        start();
        assertEquals("https://t.test/", web.getLastLoadedUrl());

        served.clear(); // backend gagal (404)
        start();
        // With the config 404-ing, the URL comes from the target_url string resource instead.
        assertEquals(activity.getString(R.string.target_url), web.getLastLoadedUrl());
    }

    @Test
    public void themeColorColoursBarsAndIsKeptForNextStart() throws Exception {
        served.put(CONFIG, "{\"theme_color\":\"#123456\",\"splash_bg_color\":\"#654321\"}");
        start();
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getNavigationBarColor());
        assertEquals("#123456", prefs().getString(MainActivity.KEY_THEME_COLOR, null));
        assertEquals("#654321", prefs().getString(MainActivity.KEY_SPLASH_BG, null));

        served.clear(); // start berikutnya: warna cache langsung dipakai, tanpa config
        // The activity is built without start() and without pumping the looper, so the colour must
        // come from preferences during setup itself, since the config now 404s.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void mainFrameErrorsWalkFallbackUrlsThenShowOfflinePage() throws Exception {
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"fallback_urls\":[\"https://f1.test/\",\"https://f2.test/\"]}");
        start();
        // Main-frame errors walk the list in order: a.test fails, then f1, then f2, then the
        // offline page.
        client().onReceivedError(webView, request("https://a.test/", true), null);
        assertEquals("https://f1.test/", web.getLastLoadedUrl());
        client().onReceivedError(webView, request("https://f1.test/", true), null);
        assertEquals("https://f2.test/", web.getLastLoadedUrl());
        // The offline page is not shown while a fallback is still untried.
        assertNull(web.getLastLoadData());
        client().onReceivedError(webView, request("https://f2.test/", true), null);
        // The offline page arrives through loadData. The retry target appears JSON-escaped
        // (https:\/\/) with &quot; quotes, as the next assertion spells out.
        String offline = web.getLastLoadData().data;
        assertTrue(offline.contains("Tidak dapat terhubung"));
        // "Coba Lagi" membuka lagi situs utama; kalau gagal lagi, fallback dicoba dari awal
        assertTrue(offline.contains("location.replace(&quot;https:\\/\\/a.test\\/&quot;)"));
        client().onReceivedError(webView, request("https://a.test/", true), null);
        assertEquals("https://f1.test/", web.getLastLoadedUrl());
    }

    @Test
    public void fallbackUrlsStringWhenConfigHasNoneAndSubFrameErrorsChangeNothing() throws Exception {
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\"}");
        start();
        // An error for an image (not main frame) must leave the current page alone.
        client().onReceivedError(webView, request("https://a.test/img.png", false), null);
        assertEquals("https://a.test/", web.getLastLoadedUrl());
        client().onReceivedError(webView, request("https://a.test/", true), null);
        String first = activity.getString(R.string.fallback_urls).split("\\|")[0];
        assertEquals(first, web.getLastLoadedUrl());
    }

    @Test
    public void buttonsAreInjectedWithTemplateAfterEachPage() throws Exception {
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"buttons\":" + BUTTONS + "}");
        start();
        // Script is only evaluated from onPageFinished, so nothing has run straight after the
        // load.
        assertNull(web.getLastEvaluatedJavascript());
        client().onPageFinished(webView, "https://a.test/");
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("(function(){try{"));
        // The buttons array from the config is pasted verbatim as a JavaScript literal.
        assertTrue(js.contains("var btns=" + BUTTONS + ";"));
        assertTrue(js.contains("@keyframes __gvpPulse{0%{"));
    }

    @Test
    public void noButtonsNoScript() throws Exception {
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"buttons\":[]}");
        start();
        client().onPageFinished(webView, "https://a.test/");
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void newerInjectJsIsKeptAndInjectedFromThenOn() throws Exception {
        // A config version of 2 with nothing stored yet makes the app fetch inject.js. The fetched
        // body then replaces the built-in button script.
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"inject_js_version\":2,\"buttons\":" + BUTTONS + "}");
        served.put(INJECT, GOOD_JS);
        start();
        client().onPageFinished(webView, "https://a.test/");
        // The stored script is evaluated with a newline appended, and the version is saved
        // alongside it.
        assertEquals(GOOD_JS + "\n", web.getLastEvaluatedJavascript());
        assertEquals(2, prefs().getInt(MainActivity.KEY_INJECT_JS_VER, -1));

        // Versi sama → tidak di-fetch ulang; body yang tersimpan tetap dipakai
        served.put(INJECT, GOOD_JS.replace("x", "y"));
        start();
        client().onPageFinished(webView, "https://a.test/");
        assertEquals(GOOD_JS + "\n", web.getLastEvaluatedJavascript());
    }

    @Test
    public void injectJsFailingSanityCheckIsNotKept() throws Exception {
        served.put(CONFIG, "{\"active_url\":\"https://a.test/\",\"inject_js_version\":3,\"buttons\":" + BUTTONS + "}");
        // This short body fails the app's check, so nothing is stored and the built-in template is
        // evaluated instead.
        served.put(INJECT, "(function(){})();");
        start();
        client().onPageFinished(webView, "https://a.test/");
        assertNull(prefs().getString(MainActivity.KEY_INJECT_JS, null));
        assertTrue(web.getLastEvaluatedJavascript().startsWith("(function(){try{"));
    }

    @Test
    public void outsideSchemesOpenViaActionViewOthersStay() throws Exception {
        start();
        shadowOf(activity).clearNextStartedActivities(); // permintaan izin notifikasi
        for (String url : new String[] { "tel:123", "mailto:a@b.test", "whatsapp:send", "intent://s#Intent;scheme=geo;end" }) {
            // true means the WebView does not load the URL itself; the app starts an ACTION_VIEW
            // intent instead.
            assertTrue(client().shouldOverrideUrlLoading(webView, request(url, true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url.startsWith("intent:") ? "geo://s" : url, intent.getDataString());
        }
        // Ordinary https links stay in the WebView and launch nothing.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://b.test/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInHistoryElseUsualBack() throws Exception {
        start();
        web.setCanGoBack(true);
        // With history available, back is consumed by onKeyDown and turned into one goBack call.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        // Both the down and up events are sent so the activity's normal back handling finishes it.
        // The goBack count must stay at 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressBarFollowsPageLoad() throws Exception {
        start();
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        // onPageFinished hides the bar and onPageStarted shows it again. Progress comes from the
        // chrome client, not the WebViewClient.
        client().onPageFinished(webView, "https://a.test/");
        assertEquals(View.GONE, bar.getVisibility());
        client().onPageStarted(webView, "https://b.test/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, bar.getProgress());
        client().onPageFinished(webView, "https://b.test/");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void asksForNotificationPermissionUnlessGranted() throws Exception {
        start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, the fresh activity built by start() must not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pushTokenIsSentOnStartAndOnNewToken() throws Exception {
        start();
        // The token POST comes from a background thread, so the test polls for up to 5 seconds.
        // The regex expects the 36-character UUID the stub FirebaseMessaging hands out.
        for (int i = 0; i < 200 && posts.isEmpty(); i++) Thread.sleep(25);
        assertTrue(posts.get(0).matches("/apk/demo/fcm-token \\{\"token\":\"[0-9a-f-]{36}\"\\}"));

        // create() runs the service's onCreate, and onNewToken is then called directly as Firebase
        // would on rotation.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("rotated-token");
        for (int i = 0; i < 200 && posts.size() < 2; i++) Thread.sleep(25);
        // contains is used rather than a fixed index because each upload runs on its own thread.
        assertTrue(posts.contains("/apk/demo/fcm-token {\"token\":\"rotated-token\"}"));
    }
}
