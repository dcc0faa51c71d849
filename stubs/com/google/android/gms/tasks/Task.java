package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' Task (see README, stubs/): the result of background work, handed to
 * listeners on the executor each one names, at once when the work has already ended.
 */
public final class Task<T> {
    /**
     * Nested here; Play services declares these listener interfaces as top-level types in this
     * package.
     */
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception error); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public synchronized boolean isSuccessful() {
        return done && error == null;
    }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        return listen(executor, () -> { if (error == null) listener.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(executor, () -> { if (error != null) listener.onFailure(error); });
    }

    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        return listen(executor, () -> listener.onComplete(this));
    }

    private synchronized Task<T> listen(Executor executor, Runnable listener) {
        Runnable run = () -> executor.execute(listener);
        if (done) run.run(); else waiting.add(run);
        return this;
    }

    /**
     * A second call silently overwrites the result, where Play services' completion source throws
     * on a second completion.
     */
    void complete(T value, Exception failure) {
        List<Runnable> ready;
        synchronized (this) {
            result = value;
            error = failure;
            done = true;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable run : ready) run.run();
    }
}
