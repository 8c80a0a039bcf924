// Stand-in for the Google Maps SDK's MapsInitializer (the real map needs the Play services app); the
// stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
