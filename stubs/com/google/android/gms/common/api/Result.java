// Stand-in for Google Play services' com.google.android.gms.common.api.Result (play-services-basement),
// which no registry here serves.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
