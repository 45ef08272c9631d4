package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps (not served for android.support): nothing to set up. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
