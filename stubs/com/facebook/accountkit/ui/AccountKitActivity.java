// Stand-in for Facebook Account Kit's com.facebook.accountkit.ui.AccountKitActivity (account-kit-sdk),
// which no registry here serves. Sign-in with Account Kit isn't available: the screen closes at
// once with RESULT_CANCELED, so the caller sees a cancelled sign-in.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.os.Bundle;

public class AccountKitActivity extends Activity {

    public enum ResponseType {
        /**
         * Account Kit's ResponseType also has CODE; only TOKEN exists here.
         */
        TOKEN
    }

    public enum TitleType {
        APP_NAME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
