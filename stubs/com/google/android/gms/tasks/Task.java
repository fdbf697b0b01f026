// Stand-in for the Play services Tasks API, which no registry here serves.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * An operation that has already finished, successfully or not.
 */
public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // Calls the listener at once; real Tasks post it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
