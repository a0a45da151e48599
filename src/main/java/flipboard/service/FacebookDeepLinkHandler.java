/*
 * Opens a link handed over by the Facebook app as a section and then closes at once. The pending
 * navigation source is set to facebook_app first, then the incoming URI is wrapped as a resolve
 * key for createSectionIntent. The activity finishes whether or not a URI was given.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.toolbox.WebUtils;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

public class FacebookDeepLinkHandler extends Activity {

	private static FlipLog log = FlipLog.getLogger("facebookdeeplinkhandler");

	@Override
	protected void onCreate(Bundle savedInstance) {
		AppStartTrace.setLauncherActivityOnCreateTime(FacebookDeepLinkHandler.class.getName());
		super.onCreate(savedInstance);
		Intent intent = getIntent();
		if (intent != null)  {
			FlipboardManager.getInstance().pendingNavFrom = "facebook_app";

			Uri uri = intent.getData();
			if (uri != null) {
				String sourceUrl = uri.toString();
				// The URL is encoded on its own, prefixed with url/, and then encoded again as a
				// whole.
				String key = "resolve/flipboard/" + WebUtils.urlEncode("url/" + WebUtils.urlEncode(sourceUrl));
				Intent sectionIntent = Navigator.createSectionIntent(this, key, "facebook_app");
				log.info("Launching section: %s, with extras: %s", sectionIntent, sectionIntent.getExtras());
				startActivity(sectionIntent);
			}
		}
		finish();
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(FacebookDeepLinkHandler.class.getName());
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(FacebookDeepLinkHandler.class.getName());
		super.onStart();
	}
}
