// Stand-in, bukan Firebase Messaging: server push Google tidak terjangkau dari mesin ini.
// Memberi token acak (UUID) yang dibuat sekali per instalasi (per proses di sini).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * getToken here always succeeds with a random UUID made once per process, unlike Firebase,
     * whose token comes from its servers and can fail.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
