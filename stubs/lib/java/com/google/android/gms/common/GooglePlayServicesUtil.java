// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil). Whether Play services
// are present is a setting: the system property "qkeeper.gms.available" (default true) read at start.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static final int availability =
            Boolean.parseBoolean(System.getProperty("qkeeper.gms.available", "true")) ? ConnectionResult.SUCCESS
                    : ConnectionResult.SERVICE_MISSING;

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
