/*
 * Runs a full-screen WebView. At launch, a server config supplies the start URL, the fallback
 * list, the theme colors and the floating-button set. The last theme color and the last script
 * body are cached in SharedPreferences, so they apply before the background fetch returns.
 * onCreate fixes the order: apply the cached theme, set the fallback list from resources, set up
 * the WebView, then call loadInitialUrl, which hands its results back to the UI thread to load the
 * page. After every page finishes, injectButtons runs a server-supplied script or the built-in
 * template. Main-frame errors walk the fallback list and end on an inline retry page.
 */
package com.template.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    // Key SharedPreferences untuk menyimpan hasil server config
    // (cache antar-launch supaya warna status bar muncul instan tanpa menunggu fetch baru)
    static final String PREFS_NAME = "gvp_theme";
    /**
     * Holds the hex theme color from the last config that carried one. onCreate reads it before
     * the layout is set, so the bars are colored at once.
     */
    static final String KEY_THEME_COLOR = "theme_color";
    /**
     * Written together with the theme color whenever the config carries splash_bg_color; only the
     * theme color is read back in this class.
     */
    static final String KEY_SPLASH_BG = "splash_bg_color";
    /**
     * Holds the full script text. It is always written in the same editor commit as
     * KEY_INJECT_JS_VER, so the stored body and version stay paired.
     */
    static final String KEY_INJECT_JS = "inject_js_body";   // ⚡ cache body JS dari server
    /**
     * Defaults to -1 when absent, so any server version, even 0, counts as newer on first launch.
     */
    static final String KEY_INJECT_JS_VER = "inject_js_version"; // versi inject.js yang ter-cache
    /**
     * Request code identifying the notification permission request made by
     * requestNotificationPermissionIfNeeded.
     */
    private static final int REQ_NOTIF_PERMISSION = 1001;

    /**
     * Created from the layout in onCreate. Every method that touches it, except the background
     * part of loadInitialUrl, runs on the UI thread.
     */
    private WebView webView;
    /**
     * Shown while a page loads, hidden in onPageFinished, and filled by WebChromeClient progress
     * from 0 to 100.
     */
    private ProgressBar progressBar;
    /**
     * Position of the next fallback entry tryFallbackUrl will try. applyFallbackUrls resets it to
     * 0, and so does the all-failed branch, so each round starts from the first entry.
     */
    private int currentUrlIndex = 0;
    /**
     * Never null once onCreate has called applyFallbackUrls; at worst it is an empty array.
     */
    private String[] fallbackUrls;
    // URL utama yang terakhir dimuat dari config (dibuka lagi oleh tombol "Coba Lagi")
    private String mainUrl;
    /**
     * Opened in onCreate before any read. The background thread in loadInitialUrl also reads and
     * edits it.
     */
    private SharedPreferences prefs;
    // Cache floating buttons JSON dari server (di-inject ke setiap page load)
    private String buttonsJsonRaw = "[]";
    // ⚡ Cache body inject.js yang di-fetch dari server (di-inject ke WebView saat load).
    //    null = belum di-fetch; sebagai fallback pakai builder hardcoded di Java.
    private String remoteInjectJs = null;

    /**
     * Order matters here: cached theme before content, fallback list before any load, WebView
     * clients before the first loadUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, so the super call and window
        // setup come first.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar area as well. The theme color from applyThemeColor is still applied
        // to the window's bars.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Pakai warna terakhir dari cache supaya warna status bar muncul instan
        // (tidak tampil default hitam selama menunggu fetch config selesai).
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // On the very first launch the key is absent, and applyThemeColor returns early, keeping
        // the system colors.
        applyThemeColor(prefs.getString(KEY_THEME_COLOR, null));
        // Pakai inject.js yang ter-cache (supaya fitur terbaru langsung bekerja saat startup)
        remoteInjectJs = prefs.getString(KEY_INJECT_JS, null);

        // Must follow requestWindowFeature and precede the findViewById calls below.
        setContentView(R.layout.activity_main);

        // Later code assumes this is non-null; the layout must contain this id.
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);

        // ⚠️  CRITICAL: set fallbackUrls PERTAMA, sebelum webView.loadUrl pertama.
        //    Kalau onPageFinished/onReceivedError jalan sebelum array ini terisi,
        //    tryFallbackUrl() akan mengakses fallbackUrls=null → NullPointerException.
        applyFallbackUrls(getString(R.string.fallback_urls));

        // Installs the WebViewClient before the first loadUrl, so errors on that load already
        // reach tryFallbackUrl.
        setupWebView();

        // Shown by hand because no page load has started yet; loadInitialUrl first waits on the
        // network.
        progressBar.setVisibility(View.VISIBLE);
        // Returns immediately; the actual loadUrl happens later on the UI thread once the config
        // fetch ends or fails.
        loadInitialUrl();
        // Independent of the page load; on Android 13+ the system dialog may appear over the
        // loading WebView.
        requestNotificationPermissionIfNeeded();
        // Runs asynchronously through Firebase and does not wait for the config fetch.
        registerFcmToken();
    }

    /**
     * Terapkan warna status bar & navigation bar dari hex string (contoh: "#2563EB").
     * Membuat area atas jam tampil dengan warna tema.
     */
    private void applyThemeColor(String hex) {
        // Null means no cached or fresh value. The window then keeps whatever colors it already
        // has.
        if (hex == null || hex.isEmpty()) return;
        // Color.parseColor throws IllegalArgumentException on text it cannot read (for example
        // "blue-ish"), which lands in the catch.
        try {
            int color = Color.parseColor(hex);
            Window w = getWindow();
            // Without this flag, setStatusBarColor and setNavigationBarColor have no visible
            // effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The same color goes to both bars, for example "#2563EB" for both.
            w.setStatusBarColor(color);
            w.setNavigationBarColor(color);
        } catch (Exception ignore) {
            // hex tidak valid → biarkan warna default
        }
    }

    /**
     * Set fallback URL list dari string pipe-separated. Aman dipanggil kapan saja
     * (idempotent — overwrite array sebelumnya). Kalau string kosong, array jadi String[0]
     * supaya tryFallbackUrl langsung skip ke error page (tidak NPE).
     */
    private void applyFallbackUrls(String pipeSeparated) {
        // split takes a regex, so the pipe must be escaped. "a|b||c" gives ["a","b","","c"];
        // tryFallbackUrl skips the empty entry.
        if (pipeSeparated != null && !pipeSeparated.isEmpty()) {
            fallbackUrls = pipeSeparated.split("\\|");
        } else {
            // Yields a zero-length array, so tryFallbackUrl's loop does not run and the retry page
            // shows at once.
            fallbackUrls = new String[] { };
        }
        // A fresh list always starts from its first entry, even if the old list was partly used.
        currentUrlIndex = 0;
    }

    /**
     * Load URL awal setelah mengambil config dari server.
     *
     * Strategi:
     * 1. Di background thread: hit endpoint {api_base_url}/apk/{id}/config, ambil
     *    `active_url` (atau `target_url`), fallback URL, buttons, theme & splash color.
     * 2. Kalau versi inject.js di server lebih baru dari cache, fetch ulang body-nya.
     * 3. Di UI thread: terapkan warna tema, fallback URL, lalu load URL aktif
     *    (atau target_url dari resource kalau config gagal).
     */
    private void loadInitialUrl() {
        // loadUrl(...) SELALU dijalankan di MAIN thread. runOnUiThread langsung jalan kalau sudah di UI thread,
        // post otomatis kalau di background thread — aman untuk semua konteks.
        final String targetUrl = getString(R.string.target_url);
        // Pipe-separated resource list, used when the config has no fallback_urls key or the fetch
        // fails.
        final String fallbackStr = getString(R.string.fallback_urls);
        // Combined with apkId into both the config and inject.js endpoints.
        final String apiBaseUrl = getString(R.string.api_base_url);
        // Path segment identifying this app on the server.
        final String apkId = getString(R.string.apk_id);

        // Slots are 0 URL, 1 fallback string, 2 buttons JSON, 3 theme color, 4 splash color. A
        // slot stays null when its key is absent, JSON null, or the fetch fails before reaching
        // it.
        final Object[] bgResult = new Object[5];
        // A new thread is started per call. Network I/O cannot run on the main thread.
        new Thread(() -> {
            try {
                // With a base of "api" and id "7", this requests "api/apk/7/config".
                URL configUrl = new URL(apiBaseUrl + "/apk/" + apkId + "/config");
                HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();
                // Caps the config wait at roughly 3s to connect plus 3s per read, before the
                // resource defaults are used.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("GET");

                // Any other status skips parsing entirely, leaving every slot null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    // Malformed JSON throws JSONException, caught by the outer catch with all
                    // slots still null.
                    JSONObject config = new JSONObject(sb.toString());

                    String activeUrl = null;
                    // active_url wins over target_url. A key present with JSON null counts as
                    // absent, so the next candidate is tried.
                    if (config.has("active_url") && !config.isNull("active_url")) {
                        activeUrl = config.getString("active_url");
                    } else if (config.has("target_url") && !config.isNull("target_url")) {
                        activeUrl = config.getString("target_url");
                    }
                    // May still be null; the default is resolved after the try block.
                    bgResult[0] = activeUrl;

                    String fallbackResult = null;
                    // If fallback_urls is not an array, getJSONArray throws and the remaining
                    // slots stay null.
                    if (config.has("fallback_urls") && !config.isNull("fallback_urls")) {
                        JSONArray fbArr = config.getJSONArray("fallback_urls");
                        StringBuilder fb = new StringBuilder();
                        // Joins entries with "|" so the result feeds applyFallbackUrls like the
                        // resource string. ["x","y"] becomes "x|y"; an empty array becomes "",
                        // which leaves no fallbacks rather than the resource list.
                        for (int i = 0; i < fbArr.length(); i++) {
                            if (i > 0) fb.append("|");
                            fb.append(fbArr.getString(i));
                        }
                        fallbackResult = fb.toString();
                    }
                    bgResult[1] = fallbackResult;

                    String buttonsResult = null;
                    if (config.has("buttons") && !config.isNull("buttons")) {
                        // Re-serialized to a JSON string so it can be substituted into the JS
                        // template as an array literal.
                        buttonsResult = config.getJSONArray("buttons").toString();
                    }
                    bgResult[2] = buttonsResult;

                    String themeColor = null;
                    if (config.has("theme_color") && !config.isNull("theme_color")) {
                        // Stored as-is. applyThemeColor ignores values Color.parseColor rejects.
                        themeColor = config.getString("theme_color");
                    }
                    bgResult[3] = themeColor;

                    String splashBg = null;
                    if (config.has("splash_bg_color") && !config.isNull("splash_bg_color")) {
                        splashBg = config.getString("splash_bg_color");
                    }
                    bgResult[4] = splashBg;

                    // ⚡ Hot-deploy inject.js: bandingkan inject_js_version server vs. yang ter-cache.
                    //    Kalau server lebih baru (atau belum ada cache), fetch body inject.js sekarang
                    //    supaya user dapat fitur terbaru tanpa reinstall APK.
                    int serverInjectVer = config.optInt("inject_js_version", 0);
                    // Read from the same prefs the editor below writes, so the stored version
                    // always matches the stored body.
                    int cachedInjectVer = prefs.getInt(KEY_INJECT_JS_VER, -1);
                    // Fetches when nothing is cached or the server is ahead. Cached 3 with server
                    // 4 fetches; cached 3 with server 3 skips; no cached body fetches even at
                    // version 0.
                    if (remoteInjectJs == null || serverInjectVer > cachedInjectVer) {
                        try {
                            // Same base and id as the config request, ending in inject.js instead.
                            URL injectUrl = new URL(apiBaseUrl + "/apk/" + apkId + "/inject.js");
                            HttpURLConnection injectConn = (HttpURLConnection) injectUrl.openConnection();
                            injectConn.setConnectTimeout(3000);
                            // The read timeout is longer than the config's 3s, since the script
                            // body can be larger.
                            injectConn.setReadTimeout(5000);
                            injectConn.setRequestMethod("GET");
                            // A non-200 reply leaves the previous body and version untouched.
                            if (injectConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader injReader = new BufferedReader(
                                    new InputStreamReader(injectConn.getInputStream()));
                                StringBuilder injSb = new StringBuilder();
                                String l;
                                while ((l = injReader.readLine()) != null) injSb.append(l).append('\n');
                                injReader.close();
                                String body = injSb.toString();
                                // Sanity check minimal
                                if (body.length() > 200 && (body.startsWith("(") || body.contains("function"))) {
                                    // Read by injectButtons on later page loads.
                                    remoteInjectJs = body;
                                    // Body and version go into one editor, so they are persisted
                                    // together or not at all.
                                    prefs.edit()
                                        .putString(KEY_INJECT_JS, body)
                                        .putInt(KEY_INJECT_JS_VER, serverInjectVer)
                                        .apply();
                                }
                            }
                            // Reached only when no exception occurs in the inject request.
                            injectConn.disconnect();
                        } catch (Exception ignore) {
                            // inject.js fetch gagal — tidak blocking, pakai cache lama / hardcoded
                        }
                    }
                }
                // Reached only when the config request did not throw.
                conn.disconnect();
            } catch (Exception e) {
                // probe gagal → hasil yang belum terisi tetap null, langkah akhir pakai default dari resource
            }

            // Runs after the try/catch whether or not the fetch worked, reading whatever slots
            // were filled.
            String newUrl = (String) bgResult[0];
            // Both null and "" fall back to the target_url resource.
            String finalUrl = (newUrl != null && !newUrl.isEmpty()) ? newUrl : targetUrl;

            String newFallback = (String) bgResult[1];
            // Only null falls back to the resource string; an empty string from an empty array is
            // kept.
            String finalFallback = newFallback != null ? newFallback : fallbackStr;

            String newButtons = (String) bgResult[2];
            // Keeps the initial "[]" when the config had no buttons, so injectButtons returns
            // early.
            if (newButtons != null) buttonsJsonRaw = newButtons;

            String newTheme = (String) bgResult[3];
            String newSplashBg = (String) bgResult[4];
            // Persists only fields the config actually carried, so an absent key never wipes an
            // earlier cached color.
            if (newTheme != null || newSplashBg != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (newTheme != null) ed.putString(KEY_THEME_COLOR, newTheme);
                if (newSplashBg != null) ed.putString(KEY_SPLASH_BG, newSplashBg);
                // apply writes asynchronously; the next launch reads these in onCreate.
                ed.apply();
            }

            // SEMUA webView.* override step HARUS di UI thread
            runOnUiThread(() -> {
                // Apply fresh theme color dari response config (bisa beda dengan cache)
                if (newTheme != null) applyThemeColor(newTheme);
                // Replaces the resource list with the server's list and resets the index, before
                // the load that could fail.
                applyFallbackUrls(finalFallback);
                // Set before loadUrl, so a failure on this load builds the retry page with this
                // URL.
                mainUrl = finalUrl;
                // Loads the chosen URL. Errors and page finish then flow through the WebViewClient
                // set in setupWebView.
                webView.loadUrl(finalUrl);
            });
        }).start();
    }

    /**
     * Inject floating buttons dari server config ke DOM.
     * Router: berdasarkan `position` tiap tombol, render sebagai floating icon / side tab /
     *         bottom bar / FAB bubble sesuai tipe.
     *
     * Script cara kerja:
     *   1. Detect tinggi bottom-nav besar (yang `position:fixed/sticky` di bawah viewport)
     *      + simpan offset-nya, agar tombol floating bisa "stack" tepat di atasnya
     *   2. Klaster per posisi: 'speed-dial' jadi FAB stack, 'bubble-drag' draggable + snap
     *      ke edge, 'pull-tab' slide-out drawer, 'bottom-bar' jadi bar penuh di bawah,
     *      posisi lain → fixed corner/side button
     *   3. Listen scroll, resize & perubahan DOM untuk re-position (throttle 220ms)
     */
    private void injectButtons() {
        // With no buttons, nothing is evaluated, including a cached remote script.
        if (buttonsJsonRaw == null || buttonsJsonRaw.isEmpty() || "[]".equals(buttonsJsonRaw)) return;
        try {
            // Prioritas: JS body yang di-fetch dari server → fallback ke builder hardcoded di Java.
            // Dengan cara ini server bisa push fitur baru ke semua APK existing tanpa user update app.
            String js;
            // Uses the same 200-char floor as the download check. A shorter cached body falls
            // through to the template.
            if (remoteInjectJs != null && remoteInjectJs.length() > 200) {
                js = remoteInjectJs;
            } else {
                // The single %s becomes the buttons array literal, and each %% in the template
                // becomes a literal %. The template first removes nodes carrying its own ids, so
                // running it on every page finish replaces the buttons rather than stacking them.
                js = String.format(BTN_JS_TEMPLATE, buttonsJsonRaw);
            }
            // The null callback discards the script's return value. Exceptions such as a format
            // error are swallowed, leaving the page without buttons.
            webView.evaluateJavascript(js, null);
        } catch (Exception ignore) { }
    }

    /**
     * Template JS floating button. Placeholder %s diisi oleh buttonsJsonRaw
     * (karena dipakai lewat String.format, tanda persen literal ditulis %%).
     */
    private static final String BTN_JS_TEMPLATE =
        "(function(){try{"
        + "var OUR=['__gvp_btns__','__gvp_sd__','__gvp_tab__','__gvp_drawer__','__gvp_drag__','__gvp_style__'];"
        + "OUR.forEach(function(id){var n=document.getElementById(id);if(n)n.remove();});"
        + "var st=document.createElement('style');st.id='__gvp_style__';"
        + "st.textContent='@keyframes __gvpPulse{0%%{box-shadow:0 0 0 0 rgba(37,99,235,.6)}70%%{box-shadow:0 0 0 14px rgba(37,99,235,0)}100%%{box-shadow:0 0 0 0 rgba(37,99,235,0)}}.__gvp-pulse{animation:__gvpPulse 1.6s infinite}';"
        + "document.head.appendChild(st);"
        + "var c=document.createElement('div');c.id='__gvp_btns__';document.body.appendChild(c);"
        + "var btns=%s;"
        + "function detectBottomFixedH(){"
        + "  var max=0,vh=window.innerHeight,vw=window.innerWidth;"
        + "  var cands=Array.prototype.slice.call(document.body.children);"
        + "  var hints=document.querySelectorAll('[class*=\"bottom\"],[class*=\"footer\"],[class*=\"navbar\"],[class*=\"nav-bar\"],[id*=\"bottom\"],[id*=\"footer\"],[id*=\"nav\"]');"
        + "  for(var i=0;i<hints.length;i++)cands.push(hints[i]);"
        + "  for(var i=0;i<cands.length;i++){"
        + "    var el=cands[i];if(!el||OUR.indexOf(el.id)>=0)continue;"
        + "    var s=getComputedStyle(el);"
        + "    if(s.position!=='fixed'&&s.position!=='sticky')continue;"
        + "    if(s.display==='none'||s.visibility==='hidden'||parseFloat(s.opacity)<0.1)continue;"
        + "    var r=el.getBoundingClientRect();"
        + "    if(r.height<24||r.height>vh*0.35)continue;"
        + "    if(r.width<vw*0.6)continue;"
        + "    if(vh-r.bottom>8)continue;"
        + "    if(r.height>max)max=r.height;"
        + "  }  return Math.ceil(max);}"
        + "function buildHref(b){var v=String(b.value||'');"
        + "  if(b.type==='tel')return 'tel:'+v;"
        + "  if(b.type==='whatsapp')return 'https://wa.me/'+v.replace(/[^0-9]/g,'');"
        + "  if(b.type==='email')return 'mailto:'+v;"
        + "  return v;}"
        + "function buildVisual(b,size){"
        + "  var w=b.image_width||size||56,h=b.image_height||size||56;"
        + "  if(b.image_url){var img=document.createElement('img');img.src=b.image_url;img.alt='';"
        + "    img.style.cssText='width:'+w+'px;height:'+h+'px;border-radius:50%%;box-shadow:0 4px 12px rgba(0,0,0,.3);display:block';"
        + "    return img;}"
        + "  var s=document.createElement('span');"
        + "  s.style.cssText='display:inline-flex;align-items:center;gap:6px;padding:10px 16px;background:'+(b.bg_color||'#2563eb')+';color:'+(b.text_color||'#fff')+';border-radius:24px;font-family:sans-serif;font-size:14px;box-shadow:0 4px 12px rgba(0,0,0,.3)';"
        + "  s.textContent=(b.icon||'')+' '+(b.label||'');return s;}"
        + "var simple=[],speed=[],drag=[],pull=[];"
        + "btns.forEach(function(b){if(b.visible===false)return;"
        + "  var p=b.position||'auto';"
        + "  if(p==='speed-dial')speed.push(b);"
        + "  else if(p==='bubble-drag')drag.push(b);"
        + "  else if(p==='pull-tab')pull.push(b);"
        + "  else simple.push(b);});"
        // ── SIMPLE (fixed button di corner/side) ──
        + "simple.forEach(function(b){"
        + "  var p=b.position||'auto';"
        + "  var el=document.createElement('a');el.href=buildHref(b);el.rel='noopener';"
        + "  el.target=(b.type==='url'?'_self':'_blank');"
        + "  el.dataset.gvpPos=p;"
        + "  el.style.cssText='position:fixed;z-index:2147483647;text-decoration:none';"
        + "  if(p==='float-tr'){el.style.right='16px';el.style.top='16px';}"
        + "  else if(p==='float-tl'){el.style.left='16px';el.style.top='16px';}"
        + "  else if(p==='float-bl'||p==='auto-left'){el.style.left='16px';}"
        + "  else if(p==='side-mid-right'){el.style.right='0';el.style.top='50%%';el.style.transform='translateY(-50%%)';}"
        + "  else if(p==='side-mid-left'){el.style.left='0';el.style.top='50%%';el.style.transform='translateY(-50%%)';}"
        + "  else if(p==='bottom-bar'){el.style.left='0';el.style.right='0';el.style.textAlign='center';el.style.padding='12px';el.style.background=(b.bg_color||'#2563eb');}"
        + "  else{el.style.right='16px';}"  /* float-br / auto / posisi lain */
        + "  el.appendChild(buildVisual(b,56));"
        + "  if(b.pulse)el.firstChild.classList.add('__gvp-pulse');"
        + "  c.appendChild(el);"
        + "});"
        // ── SPEED-DIAL: FAB + expandable stack ──
        + "if(speed.length){"
        + "  var sdWrap=document.createElement('div');sdWrap.id='__gvp_sd__';sdWrap.dataset.gvpPos='speed-dial';"
        + "  sdWrap.style.cssText='position:fixed;right:16px;z-index:2147483647;display:flex;flex-direction:column-reverse;gap:12px;align-items:flex-end';"
        // FAB toggle
        + "  var fab=document.createElement('button');fab.type='button';fab.textContent='+';"
        + "  var fabBg=(speed[0]&&speed[0].bg_color)||'#2563eb';"
        + "  fab.style.cssText='width:56px;height:56px;border-radius:50%%;border:none;background:'+fabBg+';color:#fff;font-size:28px;line-height:1;box-shadow:0 4px 12px rgba(0,0,0,.3);cursor:pointer;transition:transform .25s ease';"
        // Items holder (initially collapsed)
        + "  var items=document.createElement('div');"
        + "  items.style.cssText='display:flex;flex-direction:column-reverse;gap:10px;align-items:flex-end;opacity:0;transform:translateY(20px);transition:.25s ease;pointer-events:none';"
        + "  speed.forEach(function(b){"
        + "    var a=document.createElement('a');a.href=buildHref(b);a.rel='noopener';"
        + "    a.target=(b.type==='url'?'_self':'_blank');"
        + "    a.style.cssText='display:flex;align-items:center;gap:8px;text-decoration:none';"
        + "    if(b.label){var lbl=document.createElement('span');lbl.textContent=b.label;"
        + "      lbl.style.cssText='background:#fff;color:#111;padding:6px 10px;border-radius:8px;font:14px sans-serif;box-shadow:0 2px 6px rgba(0,0,0,.2)';a.appendChild(lbl);}"
        + "    var ic=document.createElement('span');"
        + "    ic.style.cssText='width:44px;height:44px;border-radius:50%%;background:'+(b.bg_color||'#2563eb')+';color:'+(b.text_color||'#fff')+';display:flex;align-items:center;justify-content:center;font-size:18px;box-shadow:0 2px 6px rgba(0,0,0,.2);overflow:hidden';"
        + "    if(b.image_url){var im=document.createElement('img');im.src=b.image_url;im.style.cssText='width:100%%;height:100%%;object-fit:cover';ic.appendChild(im);}"
        + "else{ic.textContent=b.icon||'•';}"
        + "    a.appendChild(ic);items.appendChild(a);"
        + "});"
        + "  var open=false;"
        + "  fab.onclick=function(){open=!open;items.style.opacity=open?1:0;items.style.transform=open?'translateY(0)':'translateY(20px)';items.style.pointerEvents=open?'auto':'none';fab.style.transform=open?'rotate(45deg)':'rotate(0)';};"
        + "  sdWrap.appendChild(items);sdWrap.appendChild(fab);document.body.appendChild(sdWrap);"
        + "}"
        // ── BUBBLE-DRAG: draggable bubble, snap ke kiri/kanan edge ──
        + "if(drag.length){"
        + "  var b=drag[0];"  /* hanya bubble-drag pertama yang dirender */
        + "  var bub=document.createElement('a');bub.id='__gvp_drag__';bub.href=buildHref(b);"
        + "  bub.rel='noopener';bub.target=(b.type==='url'?'_self':'_blank');"
        + "  bub.style.cssText='position:fixed;z-index:2147483647;text-decoration:none;touch-action:none;cursor:grab;will-change:left,top';"
        + "  var saved=null;try{saved=JSON.parse(localStorage.getItem('__gvp_drag_pos__')||'null');}catch(e){}"
        + "  bub.style.right='16px';bub.style.bottom='80px';"
        + "  if(saved&&typeof saved.x==='number'){bub.style.left=saved.x+'px';bub.style.top=saved.y+'px';bub.style.right='auto';bub.style.bottom='auto';}"
        + "  bub.appendChild(buildVisual(b,60));"
        + "  var dragging=false,sx=0,sy=0,ox=0,oy=0,moved=false;"
        + "  bub.addEventListener('touchstart',function(e){var t=e.touches[0];var r=bub.getBoundingClientRect();sx=t.clientX;sy=t.clientY;ox=r.left;oy=r.top;dragging=true;moved=false;bub.style.right='auto';bub.style.bottom='auto';bub.style.left=ox+'px';bub.style.top=oy+'px';},{passive:true});"
        + "  bub.addEventListener('touchmove',function(e){if(!dragging)return;var t=e.touches[0];var dx=t.clientX-sx,dy=t.clientY-sy;if(Math.abs(dx)+Math.abs(dy)>4)moved=true;"
        + "bub.style.left=Math.max(0,Math.min(window.innerWidth-bub.offsetWidth,ox+dx))+'px';"
        + "bub.style.top=Math.max(0,Math.min(window.innerHeight-bub.offsetHeight,oy+dy))+'px';},{passive:true});"
        + "  bub.addEventListener('touchend',function(e){dragging=false;"
        + "if(moved){var x=bub.offsetLeft,y=bub.offsetTop;var snap=(x+bub.offsetWidth/2<window.innerWidth/2)?0:(window.innerWidth-bub.offsetWidth);"
        + "bub.style.transition='left .25s';bub.style.left=snap+'px';"
        + "setTimeout(function(){bub.style.transition='';},260);"
        + "try{localStorage.setItem('__gvp_drag_pos__',JSON.stringify({x:snap,y:y}));}catch(e){}"
        + "e.preventDefault();}},{passive:false});"
        + "  bub.addEventListener('click',function(e){if(moved){e.preventDefault();e.stopPropagation();}});"
        + "  document.body.appendChild(bub);"
        + "}"
        // ── PULL-TAB: tab di edge, tap → drawer slide-in ──
        + "if(pull.length){"
        + "  var tab=document.createElement('div');tab.id='__gvp_tab__';"
        + "  var tabBg=(pull[0]&&pull[0].bg_color)||'#2563eb';"
        + "  tab.style.cssText='position:fixed;right:0;top:40%%;width:24px;height:64px;background:'+tabBg+';border-radius:12px 0 0 12px;z-index:2147483647;display:flex;align-items:center;justify-content:center;color:#fff;cursor:pointer;box-shadow:-2px 2px 8px rgba(0,0,0,.3);font:18px sans-serif';"
        + "tab.textContent='◀';"
        + "  var dr=document.createElement('div');dr.id='__gvp_drawer__';"
        + "  dr.style.cssText='position:fixed;right:-260px;top:30%%;width:240px;background:#fff;border-radius:12px 0 0 12px;padding:12px;z-index:2147483646;box-shadow:-4px 0 16px rgba(0,0,0,.25);transition:right .3s ease;display:flex;flex-direction:column;gap:8px';"
        + "  pull.forEach(function(b){"
        + "    var a=document.createElement('a');a.href=buildHref(b);a.rel='noopener';"
        + "    a.target=(b.type==='url'?'_self':'_blank');"
        + "    a.style.cssText='display:flex;align-items:center;gap:10px;padding:8px;text-decoration:none;background:'+(b.bg_color||'#2563eb')+';color:'+(b.text_color||'#fff')+';border-radius:8px;font:14px sans-serif';"
        + "    var ic=document.createElement('span');ic.textContent=b.icon||'•';ic.style.fontSize='18px';"
        + "    var lb=document.createElement('span');lb.textContent=b.label||'';lb.style.flex='1';"
        + "    a.appendChild(ic);a.appendChild(lb);dr.appendChild(a);"
        + "});"
        + "  var tabOpen=false;"
        + "  tab.onclick=function(){tabOpen=!tabOpen;dr.style.right=tabOpen?'24px':'-260px';tab.textContent=tabOpen?'▶':'◀';};"
        + "  document.body.appendChild(dr);document.body.appendChild(tab);"
        + "}"
        // ── Reposition logic (sticky nav detection) ──
        + "function reposition(){"
        + "  var bH=detectBottomFixedH();var safe=bH>0?(bH+12):16;"
        + "  Array.prototype.forEach.call(c.children,function(child){"
        + "    var p=child.dataset.gvpPos;"
        + "    if(p==='auto'||p==='float-br'||p==='float-bl'||p==='auto-left')child.style.bottom=safe+'px';"
        + "    else if(p==='bottom-bar')child.style.bottom=bH+'px';"
        + "  });"
        + "  var sd=document.getElementById('__gvp_sd__');if(sd)sd.style.bottom=safe+'px';"
        // drag bubble: kalau belum pernah di-drag (no saved pos), juga adjust
        + "  var dragEl=document.getElementById('__gvp_drag__');"
        + "  if(dragEl&&!dragEl.style.top){dragEl.style.bottom=(safe+8)+'px';}"
        + "}"
        + "reposition();"
        + "var thr=null;function sched(){if(thr)return;thr=setTimeout(function(){thr=null;reposition();},220);}"
        + "window.addEventListener('scroll',sched,{passive:true});"
        + "window.addEventListener('resize',sched);"
        + "if(window.ResizeObserver){try{new ResizeObserver(sched).observe(document.body);}catch(e){}}"
        + "if(window.MutationObserver){try{new MutationObserver(sched).observe(document.body,{childList:true,subtree:true});}catch(e){}}"
        + "}catch(e){}})();";

    /**
     * Request POST_NOTIFICATIONS runtime permission untuk Android 13+.
     * Tanpa permission ini notifikasi tidak bisa tampil di system tray.
     */
    private void requestNotificationPermissionIfNeeded() {
        // Below API 33, notification permission needs no runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // < Android 13 → implicit granted
        // Already granted means no dialog is shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return;
        // Shows the system dialog asynchronously; the outcome comes back through the activity with
        // REQ_NOTIF_PERMISSION.
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
            REQ_NOTIF_PERMISSION);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // Required for evaluateJavascript and for the injected button script to run.
        settings.setJavaScriptEnabled(true);
        // Enables localStorage, which the drag bubble in the template uses to remember its snapped
        // position.
        settings.setDomStorageEnabled(true);
        // Together with wide viewport, makes pages lay out at their declared viewport width and
        // fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Pages cannot read local files or content provider URIs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets the WebView load some insecure subresources on secure pages, following the WebView
        // compatibility policy.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Tambah user-agent tag supaya server bisa detect APK mode kalau perlu
        String defaultUA = settings.getUserAgentString();
        // Keeps the platform string and appends a fixed token that servers can match.
        settings.setUserAgentString(defaultUA + " ExampleBrand-App");

        // This client drives the progress bar, button injection, fallback handling and external
        // links.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new navigation, including fallbacks, shows the bar again.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including the retry page, so buttons are injected
                // there too when any exist.
                progressBar.setVisibility(View.GONE);
                // Inject floating buttons setelah halaman selesai dimuat
                injectButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts are ignored; only a failed top-level document moves to
                // the next fallback.
                if (request.isForMainFrame()) {
                    // Each main-frame error advances one entry, so consecutive failures step
                    // through the whole list.
                    tryFallbackUrl();
                }
            }

            /**
             * Skema tel:/mailto:/whatsapp:/intent: dibuka lewat aplikasi eksternal;
             * URL lain tetap dimuat di WebView.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Matched by prefix on the full URL text, so these schemes are case-sensitive
                // here.
                String url = request.getUrl().toString();
                if (url.startsWith("tel:") || url.startsWith("mailto:")
                    || url.startsWith("whatsapp:") || url.startsWith("intent:")) {
                    try {
                        // tel:, mailto: and whatsapp: links open as a plain ACTION_VIEW on the
                        // URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (url.startsWith("intent:")) {
                            // intent: di-parse jadi Intent-nya sendiri; hanya activity BROWSABLE, tanpa component/selector dari web
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }
                        // Throws ActivityNotFoundException when no app handles the intent; the
                        // catch turns that into a no-op.
                        startActivity(intent);
                    } catch (Exception ignored) { }
                    // True in both the success and failure paths, so the WebView never tries to
                    // load these schemes itself.
                    return true;
                }
                // Any other URL, such as http or https, loads inside this WebView.
                return false;
            }
        });

        // Only progress is handled here; everything else uses default chrome behavior.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100.
                progressBar.setProgress(newProgress);
            }
        });
    }

    private void tryFallbackUrl() {
        // Coba URL fallback berikutnya (kalau masih ada; entri kosong dilewati).
        while (currentUrlIndex < fallbackUrls.length) {
            // Entries are trimmed, so " b " from a pipe list still loads as "b".
            String nextUrl = fallbackUrls[currentUrlIndex].trim();
            // Advanced before loading, so if this URL also fails the next error moves past it.
            currentUrlIndex++;
            // Blank entries, such as the gap in "a||b", are skipped in the same loop pass.
            if (!nextUrl.isEmpty()) {
                // Returns after a single attempt; the next main-frame error calls back in.
                webView.loadUrl(nextUrl);
                return;
            }
        }
        // Tampilkan pesan error minimal kalau semua URL gagal.
        // "Coba Lagi" membuka lagi URL utama; kalau gagal lagi, fallback dicoba dari awal.
        currentUrlIndex = 0;
        // Builds the retry page. JSONObject.quote wraps mainUrl as a JS string literal and
        // htmlEncode escapes it for the attribute, so a value containing " or & cannot break the
        // onclick markup. location.replace swaps out the error page instead of adding a history
        // entry.
        webView.loadData(
            "<html><body style='text-align:center;padding-top:40%;font-family:sans-serif;'>" +
            "<h2>Tidak dapat terhubung</h2>" +
            "<p>Periksa koneksi internet Anda</p>" +
            "<button onclick=\"location.replace(" + TextUtils.htmlEncode(JSONObject.quote(mainUrl)) + ")\" style='padding:12px 24px;font-size:16px;'>Coba Lagi</button>" +
            "</body></html>",
            "text/html", "UTF-8"
        );
    }

    /**
     * Kirim FCM registration token ke backend supaya server bisa PUSH notifikasi
     * langsung via Firebase.
     */
    private void registerFcmToken() {
        // getInstance throws when Firebase has not been initialized, and that case is skipped.
        try {
            // getToken completes asynchronously. Only success is handled, passing this activity
            // and the token on, and failures are dropped.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> FcmService.sendTokenToServer(this, token));
        } catch (Exception ignore) { /* Firebase belum ter-init → silent skip */ }
    }

    /**
     * Lets the back key move through WebView history before leaving the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Support tombol back untuk navigasi WebView
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // Returning true consumes the key, so the activity stays open.
            webView.goBack();
            return true;
        }
        // With no WebView history left, the key gets the default activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
