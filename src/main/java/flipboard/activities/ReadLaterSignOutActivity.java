/*
 * Shows one linked read-later account, named by extras that ReadLaterActivity passes in, and lets
 * the user sign out of it. signOut asks for confirmation in a dialog titled with the service name;
 * confirming logs out the service by accountId, sets result code 10 and finishes, while cancel
 * only closes the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;

public class ReadLaterSignOutActivity extends FlipboardActivity {
    /**
     * Service id from the "account_id" extra; used both to find the service name and to log the
     * service out.
     */
    String accountId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to show, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.read_later_sign_out);

        getToolbar().setTitle(extras.getString("account_name"));
        ((FLStaticTextView) findViewById(R.id.read_later_username)).setText(
                extras.getString("account_username"));
        accountId = extras.getString("account_id");
    }

    public void signOut(View view) {
        // The dialog's title and message take the name from the service config found for
        // accountId.
        String serviceName = FlipboardManager.getInstance().getConfigService(String.valueOf(accountId)).getName();
        final FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(this)
                .setTitle(Formatter.format(getString(R.string.confirm_sign_out_title_format), serviceName))
                .setMessage(Formatter.format(getString(R.string.confirm_sign_out_msg_format), serviceName));
        builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.logoutService(accountId);
                // ReadLaterActivity refreshes its list for request code 2 whatever the result, so
                // this code is not checked there.
                setResult(10);
                finish();
            }
        });
        // Cancel just dismisses the dialog and leaves this screen open.
        builder.setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showAlertDialog(builder);
    }

    @Override
    public final String getScreenName() {
        return "read_later_sign_out";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onStart();
    }
}
