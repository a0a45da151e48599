// Stand-in for the help-centre SDK's SupportApi (the SDK is not served by any registry), written
// from SupportFacade, its one implementation: the calls the app makes into the help centre.
package com.helpshift.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public interface SupportApi {
    void initialize(Application app);

    void install(Application app, String apiKey, String domain, String appId, Map<String, Object> config);

    void setCustomMeta(String key, String value);

    void showSingleFAQ(Context context, String publicId);

    void handleNotification(Context context, Intent intent);
}
