/*
 * Base for API result callbacks that can send the user to sign in to a service again. Subclasses
 * supply the host activity. showReloginDialog posts to the UI thread and, if that activity exists
 * and is resumed, either overlays a Facebook authentication fragment or opens ServiceLoginActivity
 * for the named service.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.activities.FacebookAuthenticateFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * Base class for ResultCallbacks that can present a relogin screen for a service.
 */
public abstract class ReloginCallback implements FlapService.ResultCallback<Map<String, Object>> {
    /**
     * May return null; the relogin request is then dropped.
     */
    public abstract FlipboardActivity getHostActivity();

    public void showReloginDialog(final String service, final String message) {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getHostActivity();
                // Nothing is shown unless the activity is resumed, so a relogin asked for in the
                // background is dropped, not queued.
                if (activity != null && activity.resumed) {
                    Fragment setupFragment = null;
                    if ("facebook".equals(service)) {
                        Bundle args = new Bundle();
                        args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE);
                        args.putSerializable("errorMessage", message);
                        args.putBoolean("requestingPublishPermissions", true);
                        setupFragment = new FacebookAuthenticateFragment();
                        setupFragment.setArguments(args);
                        FacebookAuthenticateFragment fragment = (FacebookAuthenticateFragment) setupFragment;
                        // Besides the bundled arguments, the fragment gets this callback as its
                        // login listener and the message set directly.
                        fragment.loginListener = ReloginCallback.this;
                        fragment.errorMessage = message;
                    }
                    if (setupFragment != null) {
                        // The fragment is added on top of the activity's content view rather than
                        // replacing it.
                        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setupFragment).commit();
                    } else {
                        // Every service other than "facebook" uses the generic login screen,
                        // marked as opened from a relogin.
                        Intent intent = new Intent(activity, ServiceLoginActivity.class);
                        intent.putExtra("service", service);
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

}
