/*
 * Reports the device's push token to the backend: onNewToken passes each new token to
 * sendTokenToServer, which can also be called directly by other code in the package.
 * sendTokenToServer reads the base URL and app id from string resources on the calling thread. It
 * then POSTs a one-field JSON body from a new background thread and ignores any failure or status.
 */
package com.template.webview;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    /** Token FCM baru (install baru / token di-rotate) → kirim ulang ke backend. */
    @Override
    public void onNewToken(String token) {
        sendTokenToServer(this, token);
    }

    /**
     * POST token sebagai JSON {"token": "..."} ke {api_base_url}/apk/{apk_id}/fcm-token
     * di background thread. Gagal → diam saja (tidak blocking UI).
     */
    static void sendTokenToServer(Context context, String token) {
        // Both resources are read before the thread starts, so the lambda captures only plain
        // strings and the token, never the Context.
        final String apiBaseUrl = context.getString(R.string.api_base_url);
        final String apkId = context.getString(R.string.apk_id);
        new Thread(() -> {
            try {
                // JSONObject escapes the token; for example, abc becomes {"token":"abc"} encoded
                // as UTF-8 bytes.
                byte[] body = new JSONObject().put("token", token).toString().getBytes("UTF-8");
                URL url = new URL(apiBaseUrl + "/apk/" + apkId + "/fcm-token");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The 3-second connect and read limits bound how long a hung backend can keep this
                // thread alive.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Reading the response code makes the request complete. Its value is discarded, so
                // a 404 or 500 ends the same way as a 200.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignore) {
                // backend tidak terjangkau → coba lagi di launch berikutnya
            }
        }).start();
    }
}
