/*
 * Creates one shared Volley queue on the first getInstance call and forwards adds and tagged
 * cancels to it. getInstance is synchronized, so two threads racing on the first call cannot build
 * two queues.
 */
package com.melteto.utils.net;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.melteto.MyApp;

/**
 * The one Volley request queue of the app, made on the application context.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    private RequestQueue mRequestQueue;

    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(MyApp.getAppContext());
    }

    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    /**
     * Cancels only the requests whose tag is this same object.
     */
    public void cancelAllRequest(Object tag) {
        mRequestQueue.cancelAll(tag);
    }
}
