// Stand-in for Google Play services' Api token (the real client needs the Play services app).
package com.google.android.gms.common.api;

public final class Api {
}
