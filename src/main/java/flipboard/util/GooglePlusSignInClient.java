/*
 * Connects a Google API client for the Plus API, then requests a token for one of two scope sets
 * and hands it, or a localized error message, to a SignInCallback. The constructor builds the
 * client for the scope type. Once a connection succeeds, onConnected runs fetchToken after the
 * manager is ready, and a successful fetch disconnects the client. Failures that need the user
 * start activities for result on the hosting Activity (codes 9000 and 7737), and reconnect
 * restarts the flow afterwards. Retry counters persist across calls, and context must be an
 * Activity for those recovery paths.
 */
package flipboard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

import java.io.IOException;

public final class GooglePlusSignInClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private FlipLog log = FlipLog.getLogger("GooglePlusSignInClient");
    final private SignInCallback callback;
    final private int authScopeType;
    public GoogleApiClient client;
    public ConnectionResult connectionResult;
    public Context context;

    // Retry counters for connecting and for fetching the token
    int connectRetryCount = 0;
    int authRetryCount = 0;

    /**
     * Only types 2 and 3 build a client. Any other value leaves client null, so reconnect returns
     * at once and fetchToken throws.
     */
    GooglePlusSignInClient(Context context, int authScopeType, SignInCallback callback) {
        this.context = context;
        this.callback = callback;
        this.authScopeType = authScopeType;

        switch (authScopeType) {
            case 2: {
                client = new GoogleApiClient.Builder(context, this, this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addScope(Plus.SCOPE_PLUS_PROFILE)
                        .build();
            } break;
            case 3: {
                client = new GoogleApiClient.Builder(context, this, this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN).build();
            } break;
            default:
                break;
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // Without a resolution nothing is shown to the user; the result is only stored.
        if (result.hasResolution()) {
            // Let the user resolve the connection failure
            try {
                result.startResolutionForResult((Activity) context, 9000);
            } catch (IntentSender.SendIntentException e) {
                // The counter is checked before it is incremented, so connect is retried up to
                // four times (counts 0 to 3) before the error callback fires. Nothing here resets
                // it.
                if (connectRetryCount <= 3) {
                    connectRetryCount++;
                    client.connect();

                } else {
                    String toastString = context.getResources().getString(R.string.google_sign_in_plus_client_connect_error);
                    callback.onError(toastString);
                }
            }
        }
        // Remember the last connection result
        connectionResult = result;
    }


    @Override
    public final void onConnected(Bundle connectionHint) {
        // The token is fetched only once the manager reports it is ready, not directly inside this
        // callback.
        FlipboardManager.getInstance().runWhenReady(new Runnable() {
            @Override
            public void run() {
                fetchToken();
            }
        });
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        log.debug("Plus client suspended");
    }

    public final void fetchToken() {
        String scopeStr;
        StringBuilder scope = new StringBuilder();
        // This prefix names a server client id and lists the space-separated scopes after
        // api_scope:, so GoogleAuthUtil issues a code for that server client rather than a plain
        // access token.
        scope.append("oauth2:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com:api_scope:");

        switch (authScopeType) {
            case 2: {
                scope.append("https://www.googleapis.com/auth/plus.login")
                        .append(" profile")
                        .append(" https://www.googleapis.com/auth/plus.stream.read")
                        .append(" https://www.googleapis.com/auth/plus.stream.write")
                        .append(" https://www.googleapis.com/auth/plus.circles.read")
                        .append(" https://www.googleapis.com/auth/plus.stream.write")
                        .append(" https://www.googleapis.com/auth/plus.circles.write");
                scopeStr = scope.toString();
            } break;
            case 3: {
                scope.append("https://www.googleapis.com/auth/plus.login")
                        .append(" https://gdata.youtube.com");
                scopeStr = scope.toString();
            }break;
            default: {
                // This is thrown before the try block, so it reaches the caller instead of
                // becoming an onError message.
                throw new RuntimeException("The Google Sign-in authScopeType " + authScopeType + " is NOT supported");
            }
        }

        try {
            // The counter is incremented on every attempt and reset only on success. Attempts 1 to
            // 3 launch the recovery intent, and a fourth failing attempt reports aborted.
            authRetryCount++;
            String token = GoogleAuthUtil.getToken(context, Plus.AccountApi.getAccountName(client), scopeStr);

            callback.onTokenReceived(authScopeType, token);

            log.debug("Google Plus SSO token received");

            connectionResult = null;

            // Clearing the default account before disconnecting means the next connect does not
            // reuse the account just used.
            if (client.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(client);
                client.disconnect();
            }
            authRetryCount = 0;

        } catch (GooglePlayServicesAvailabilityException playEx){
            // This catch must stay before UserRecoverableAuthException and GoogleAuthException,
            // because it subclasses both and would otherwise never be reached.
            log.debug("Google Plus GooglePlayServicesAvailabilityException ");
            int statusCode = playEx.getConnectionStatusCode();
            // The dialog lets the user install or update Google Play services. It uses the same
            // request code 7737 as the recovery intent.
            Dialog alert = GooglePlayServicesUtil.getErrorDialog(statusCode, (Activity)context, 7737);
            alert.show();

        } catch (IOException transientEx) {
            // For a network or server failure, the callback gets a try-again message and
            // authRetryCount is left unchanged.
            log.debug("Google Plus IOException");
            String toastString = context.getResources().getString(R.string.google_sign_in_temporary_error_try_again);
            callback.onError(toastString);

        } catch (UserRecoverableAuthException userRecoverableException) {

            log.warn("Google Plus UserRecoverableAuthException, message is " + userRecoverableException.toString());
            // Recover
            if (authRetryCount <= 3) {
                // The intent's activity reports back to the hosting Activity under request code
                // 7737.
                Intent recover = userRecoverableException.getIntent();
                ((Activity)context).startActivityForResult(recover, 7737);
            } else {
                // Aborted
                String toastString = context.getResources().getString(R.string.google_sign_in_error_aborted);
                callback.onError(toastString);
            }

        } catch (GoogleAuthException | SecurityException authEx) {
            // SecurityException is grouped with auth failures, and both yield the
            // authentication-failed message.
            log.warn("Google Plus GoogleAuthException, message is " + authEx.toString());
            String toastString = context.getResources().getString(R.string.google_sign_in_error_authentication_failed);
            callback.onError(toastString);
        } catch (Exception ex) {
            // Any other exception from the token request is printed and then ends with the aborted
            // message.
            ex.printStackTrace();
            String toastString = context.getResources().getString(R.string.google_sign_in_error_aborted);
            callback.onError(toastString);
        }
    }

    /**
     * Removes a token from the local cache so a later fetchToken obtains a new one. Failures are
     * only logged and never reach the callback.
     */
    public final void clearToken(String token) {
        try {
            GoogleAuthUtil.clearToken(context, token);
        } catch (IOException | GoogleAuthException e) {
            log.error("Failed to clear Google Plus token %s", e.getMessage());
        }
    }

    /**
     * Receives the outcome of fetchToken and of connect retries. onTokenReceived carries the scope
     * type so one callback can serve both flows, and onError gets a localized string.
     */
    public interface SignInCallback {
        void onTokenReceived(int authScopeType, String tokenStr);
        void onError(String error);
    }

    /**
     * Connects the client again after the user resolved a sign-in problem; the new connection
     * fetches the token (onConnected).
     */
    public final void reconnect() {
        if (client == null) {
            return;
        }
        // Disconnecting first makes connect open a new connection, so onConnected fires again even
        // if the client was already connected.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.connect();
    }
}
