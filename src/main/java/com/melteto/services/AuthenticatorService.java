package com.melteto.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melteto.utils.Authenticator;

/**
 * Lets the system reach the authenticator of the app's sync account type.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
