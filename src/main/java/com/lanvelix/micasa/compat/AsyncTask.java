package com.lanvelix.micasa.compat;

/**
 * The app's own base for background tasks. Its callers need only the platform's AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
