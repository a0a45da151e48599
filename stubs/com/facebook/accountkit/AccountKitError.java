// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitError (account-kit-sdk), which
// no registry here serves.
package com.facebook.accountkit;

public final class AccountKitError {
    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
