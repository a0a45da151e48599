// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (play-services-basement), which no registry here serves.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
