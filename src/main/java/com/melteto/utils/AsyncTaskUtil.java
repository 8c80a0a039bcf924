package com.melteto.utils;

import android.os.AsyncTask;

public class AsyncTaskUtil {


    static private IAsyncCallbacks callbacks;

    public static void newInstance(IAsyncCallbacks callbacks, String... params) {
        myAsyncTask async = new myAsyncTask();
        AsyncTaskUtil.callbacks = callbacks;
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    private static class myAsyncTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            return AsyncTaskUtil.callbacks.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Object pairs) {
            AsyncTaskUtil.callbacks.onPostExecute(pairs);
        }

        @Override
        protected void onPreExecute() {
            AsyncTaskUtil.callbacks.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            AsyncTaskUtil.callbacks.onProgressUpdate(values);
        }
    }

    public interface IAsyncCallbacks {


        void onPostExecute(Object pairs);

        void onPreExecute();

        void onProgressUpdate(Object... values);

        Object doInBackground(String... params);
    }
}
