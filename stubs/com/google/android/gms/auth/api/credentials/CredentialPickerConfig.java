// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.CredentialPickerConfig
// (play-services-auth), which no registry here serves. How the account picker looks.
package com.google.android.gms.auth.api.credentials;

public final class CredentialPickerConfig {
    /**
     * Keeps only the add-account flag; the real config also holds cancel-button and prompt
     * settings.
     */
    private final boolean showAddAccountButton;

    private CredentialPickerConfig(boolean showAddAccountButton) {
        this.showAddAccountButton = showAddAccountButton;
    }

    @Override
    public String toString() {
        return "CredentialPickerConfig{showAddAccountButton=" + showAddAccountButton + "}";
    }

    public static final class Builder {
        private boolean showAddAccountButton;

        public Builder setShowAddAccountButton(boolean showAddAccountButton) {
            this.showAddAccountButton = showAddAccountButton;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(showAddAccountButton);
        }
    }
}
