// Stand-in, bukan library Google Play services: Task yang hasilnya sudah ada saat dibuat.
// Hanya member yang dipanggil aplikasi (addOnSuccessListener).
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /** Hasil sudah tersedia → listener langsung dipanggil dengan hasilnya. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Calls the listener at once on the caller's thread, unlike Play services, which delivers
        // success later on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
