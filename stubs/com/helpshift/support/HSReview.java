// Stand-in for the help-centre SDK's review prompt (the SDK is not served by any registry), written
// from LifecycleTracker, which starts it when the help desk's config asks for a review: asks the
// user to rate the app and opens its store page ("pr": "t", the config's review URL) when they agree.
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.helpshift.R;
import com.helpshift.support.storage.config.SettingsMap;

import org.json.JSONObject;

public final class HSReview extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object review = SettingsMap.values.get("pr");
        final String url = review instanceof JSONObject ? ((JSONObject) review).optString("t", "") : "";
        new AlertDialog.Builder(this)
                .setMessage(R.string.hs__review_message)
                .setPositiveButton(R.string.hs__review_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!url.isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                })
                .setNegativeButton(R.string.hs__review_later, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
