package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** Stand-in for Play services' Tasks (see README, stubs/): runs work on an executor as a Task. */
public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> call(Executor executor, Callable<T> work) {
        Task<T> task = new Task<>();
        executor.execute(() -> {
            try {
                task.complete(work.call(), null);
            } catch (Exception error) {
                task.complete(null, error);
            }
        });
        return task;
    }
}
