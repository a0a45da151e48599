// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.HintRequest
// (play-services-auth), which no registry here serves. What the hint picker should offer.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;

public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean emailAddressIdentifierSupported;
    private final boolean idTokenRequested;
    private final String[] accountTypes;

    private HintRequest(Builder builder) {
        hintPickerConfig = builder.hintPickerConfig;
        emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
        idTokenRequested = builder.idTokenRequested;
        accountTypes = builder.accountTypes;
    }

    @Override
    public String toString() {
        return "HintRequest{config=" + hintPickerConfig + ", email=" + emailAddressIdentifierSupported
                + ", idToken=" + idTokenRequested + ", accountTypes=" + Arrays.toString(accountTypes) + "}";
    }

    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean emailAddressIdentifierSupported;
        private boolean idTokenRequested;
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig hintPickerConfig) {
            this.hintPickerConfig = hintPickerConfig;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            this.emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setIdTokenRequested(boolean requested) {
            this.idTokenRequested = requested;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes == null ? new String[0] : accountTypes.clone();
            return this;
        }

        /**
         * Builds even when no identifier type and no account type were asked for; the real builder
         * throws IllegalStateException in that case.
         */
        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
