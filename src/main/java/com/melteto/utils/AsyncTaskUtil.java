/*
 * Runs caller-supplied work on AsyncTask's shared thread pool: newInstance wraps an
 * IAsyncCallbacks in a fresh task and each lifecycle hook forwards to the matching callback, with
 * doInBackground on a worker thread and the pre and post hooks on the main thread.
 */
package com.melteto.utils;

import android.os.AsyncTask;

public class AsyncTaskUtil {


    public static void newInstance(IAsyncCallbacks callbacks, String... params) {
        myAsyncTask async = new myAsyncTask(callbacks);
        // THREAD_POOL_EXECUTOR lets several such tasks run in parallel instead of one after
        // another on the default serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    private static class myAsyncTask extends AsyncTask<String, Object, Object> {

        private final IAsyncCallbacks callbacks;

        myAsyncTask(IAsyncCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        protected Object doInBackground(String... params) {
            return callbacks.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Object pairs) {
            callbacks.onPostExecute(pairs);
        }

        @Override
        protected void onPreExecute() {
            callbacks.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            callbacks.onProgressUpdate(values);
        }
    }

    public interface IAsyncCallbacks {


        void onPostExecute(Object pairs);

        void onPreExecute();

        void onProgressUpdate(Object... values);

        Object doInBackground(String... params);
    }
}
