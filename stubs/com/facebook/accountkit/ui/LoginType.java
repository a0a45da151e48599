// Stand-in for Facebook Account Kit's com.facebook.accountkit.ui.LoginType (account-kit-sdk), which no
// registry here serves.
package com.facebook.accountkit.ui;

public enum LoginType {
    /**
     * The only value in this stub; Account Kit's LoginType also has EMAIL.
     */
    PHONE
}
