// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (play-services-basement), which no registry here serves. The stand-ins never throw it (Play
// services are missing, not repairable); callers catch it.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
