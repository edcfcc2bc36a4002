package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (the library can't be had here): the result of an
 * asynchronous call. The stand-in's tasks are complete when made, so a listener added to one is
 * called at once.
 */
public class Task<TResult> {
    private final boolean successful;

    private Task(boolean successful) {
        this.successful = successful;
    }

    /** A task that has completed successfully. */
    public static <TResult> Task<TResult> completed() {
        return new Task<>(true);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
