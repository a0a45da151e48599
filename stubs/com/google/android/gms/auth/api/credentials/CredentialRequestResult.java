// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.CredentialRequestResult
// (play-services-auth), which no registry here serves.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
