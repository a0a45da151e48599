/*
 * Authorizes a login token, taken either from a URI passed as an argument or from a scanned QR
 * code. A URI given to newInstance is handled once, when the view is first created, and then
 * dropped from both the field and the arguments so a recreated view doesn't authorize it again.
 * The scan button starts a ZXing scan whose result comes back to onActivityResult, which passes
 * the scanned text to the same handleAuthorizeUri. That method checks the scheme and host, then
 * connectivity, then asks the server, and shows a dialog for each outcome.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

/**
 * Fragment that scans a QR code and authorizes the login token it contains.
 */
public class FlipboardAuthenticatorFragment extends LifecycleFragment {
    /**
     * Holds the URI still to be authorized; it is null once the URI has been handled.
     */
    private Uri tokenUri;

    public static FlipboardAuthenticatorFragment newInstance(Uri tokenUri) {
        FlipboardAuthenticatorFragment flipboardAuthenticatorFragment = new FlipboardAuthenticatorFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("extra_token_uri", tokenUri);
        flipboardAuthenticatorFragment.setArguments(arguments);
        return flipboardAuthenticatorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After onCreateView clears the arguments, a later onCreate reads null here and nothing is
        // authorized again.
        tokenUri = (Uri) getArguments().get("extra_token_uri");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flipboard_authenticator, container, false);
        ButterKnife.bind(this, view);

        if (tokenUri != null) {
            handleAuthorizeUri(getActivity(), tokenUri);
            tokenUri = null;
            getArguments().clear();
        }
        return view;
    }

    @OnClick(R.id.flipboard_authenticator_scan_qr_code)
    public void onClickScanQrCode() {
        // Started from this fragment so that the scan's result comes back to its onActivityResult.
        new IntentIntegrator(getActivity()) {
            @Override
            protected void startActivityForResult(Intent intent, int code) {
                FlipboardAuthenticatorFragment.this.startActivityForResult(intent, code);
            }
        }.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for request codes that aren't the scanner's. A result
        // without contents is also ignored, so only a non-empty scan is handled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && !StringUtil.isEmpty(result.getContents())) {
            handleAuthorizeUri(getActivity(), Uri.parse(result.getContents()));
            tokenUri = null;
        }
    }


    private static void handleAuthorizeUri(final Context context, Uri data) {
        if ("flipboard".equals(data.getScheme()) && "authorize".equals(data.getHost())) {
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                new FLAlertDialog.AlertBuilder(context).setTitle(R.string.scan_code_failed_title).setMessage(R.string.fl_account_login_failed_offline_message).setPositiveButton(R.string.ok_button, null).showDialog();
            } else {
                //handle token
                String token = data.getQueryParameter("token");
                FlipboardManager.getInstance().getFlapClient()
                        .getClient().authorizeToken(token)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .onErrorReturn(new rx.functions.Func1() {
                            @Override
                            public Object call(Object unused) {
                                return new FlapObjectResult<Object>();
                            }
                        })
                        .subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(Object response) {
                                FlapObjectResult result = (FlapObjectResult) response;
                                // The success flag of the reply alone decides between the success
                                // dialog and the default failure dialog.
                                if (result.success) {
                                    new FLAlertDialog.AlertBuilder(context).setTitle(R.string.scan_code_success_message).setPositiveButton(R.string.ok_button, null).showDialog();
                                } else {
                                    new FLAlertDialog.AlertBuilder(context).setTitle(R.string.scan_code_failed_title).setMessage(R.string.scan_code_failed_default_message).setPositiveButton(R.string.ok_button, null).showDialog();
                                }
                            }
                        });
            }
        } else {
            new FLAlertDialog.AlertBuilder(context).setTitle(R.string.scan_code_invalid_title).setMessage(R.string.scan_code_invalid_message).setPositiveButton(R.string.ok_button, null).showDialog();
        }
    }
}
