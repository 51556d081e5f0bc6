/*
 * Manual launch harness rather than an assertion test. It builds MainActivity under Robolectric
 * and pumps the main looper until the config thread's loadUrl reaches the WebView. It then fires
 * onPageFinished by hand and prints the loaded URL, the status bar colour and the start of any
 * injected script. It expects a backend answering at the api_base_url address.
 */
package com.template.webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Start aplikasi di host Robolectric: mvn -q test -Dtest=Launch (backend stand-in jalan dulu). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume before the WebView is
        // looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // Tunggu thread config selesai (loadUrl dipost ke main looper)
        for (int i = 0; i < 100 && web.getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            // The config thread posts loadUrl to the paused main looper, and idle() runs it. The
            // loop stops at the first loaded URL or after 100 rounds of 50 ms, about 5 seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = web.getLastLoadedUrl();
        // Bagian engine WebView yang tidak dikerjakan Robolectric: halaman selesai dimuat
        web.getWebViewClient().onPageFinished(webView, url);
        // Stays null when onPageFinished evaluated nothing, for example when the config has an
        // empty buttons list.
        String js = web.getLastEvaluatedJavascript();
        System.out.println("URL dimuat      : " + url);
        // Masking with 0xFFFFFF drops the alpha byte so the format gives six hex digits;
        // 0xFF123456 prints #123456.
        System.out.println("Warna status bar: " + String.format("#%06X", activity.getWindow().getStatusBarColor() & 0xFFFFFF));
        // Only the first 120 characters are printed, or the whole script when it is shorter.
        System.out.println("Script inject   : " + (js == null ? "(tidak ada)" : js.substring(0, Math.min(120, js.length()))));
    }
}
