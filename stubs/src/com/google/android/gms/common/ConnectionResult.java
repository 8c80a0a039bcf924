// Stand-in for Google Play services' ConnectionResult (the real client needs the Play services app):
// only handed to OnConnectionFailedListener, which this stand-in never calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
