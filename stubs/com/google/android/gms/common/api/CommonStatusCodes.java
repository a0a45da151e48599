// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes
// (play-services-basement), which no registry here serves.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 16;
}
