// Stand-in for Google Play services' tasks API (not served here): a result that arrives once.
// Listeners added before it completes are called when it does; later ones at once.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete = false;
    private boolean successful = false;
    private T result;

    public static <T> Task<T> completed(boolean successful, T result) {
        Task<T> task = new Task<>();
        task.complete(successful, result);
        return task;
    }

    public void complete(boolean successful, T result) {
        this.complete = true;
        this.successful = successful;
        this.result = result;
        for (OnCompleteListener<T> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public boolean isSuccessful() {
        return complete && successful;
    }

    public T getResult() {
        // No throw here; the real one throws on a failed or unfinished task.
        return result;
    }
}
