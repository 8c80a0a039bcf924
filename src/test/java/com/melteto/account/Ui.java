package com.melteto.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melteto.lists.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Waiting on the app's background work, and the device's network, for the account tests. */
final class Ui {

    private Ui() {
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Session.waitFor(condition);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
