// Stand-in for Google Play services' Task (the real one ships only inside Android AARs): holds the
// result of a finished job and calls each listener on the main looper, as the real Task does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception error;
    private final Handler main = new Handler(Looper.getMainLooper());

    public Task(T result, Exception error) { this.result = result; this.error = error; }

    public boolean isSuccessful() { return error == null; }
    public T getResult() { return result; }
    public Exception getException() { return error; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) main.post(() -> l.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) main.post(() -> l.onFailure(error));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        main.post(() -> l.onComplete(this));
        return this;
    }
}
