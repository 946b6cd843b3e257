/*
 * Base for background track-info lookups: it narrows AsyncTask's varargs to the single parameter
 * handed to load, and AsyncTask then delivers the result on the main thread.
 */
package com.brameria.lagupancepondaagkenangan;

import android.os.AsyncTask;

/**
 * A track info lookup. Screens keep it in one field, whatever its kind, to cancel it.
 */
public abstract class AudioInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Screens call execute(..) on a raw AudioInfoTask, which hands over an Object[]; a subclass's
     * doInBackground(String...) would fail to cast it, so the lookup takes its one parameter here.
     */
    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        // Callers must pass at least one parameter; only the first is used.
        return load(params[0]);
    }

    /**
     * Does the lookup off the main thread.
     *
     * @return the result, or null when it failed
     */
    protected abstract R load(P param);
}
