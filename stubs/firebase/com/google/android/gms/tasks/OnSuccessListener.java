// Stand-in, bukan library Google Play services: listener hasil sukses sebuah Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
