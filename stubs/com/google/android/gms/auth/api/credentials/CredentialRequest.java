// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.CredentialRequest
// (play-services-auth), which no registry here serves. Which saved sign-ins a request asks for.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;
    private final String[] accountTypes;

    private CredentialRequest(Builder builder) {
        passwordLoginSupported = builder.passwordLoginSupported;
        accountTypes = builder.accountTypes;
    }

    @Override
    public String toString() {
        return "CredentialRequest{password=" + passwordLoginSupported + ", accountTypes=" + Arrays.toString(accountTypes) + "}";
    }

    public static final class Builder {
        private boolean passwordLoginSupported;
        private String[] accountTypes = new String[0];

        public Builder setPasswordLoginSupported(boolean supported) {
            this.passwordLoginSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes;
            return this;
        }

        /**
         * Builds even when neither password login nor any account type was asked for; the real
         * builder throws IllegalStateException in that case.
         */
        public CredentialRequest build() {
            return new CredentialRequest(this);
        }
    }
}
