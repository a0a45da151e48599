/*
 * A PIN entry screen. The button, bound elsewhere, and the Enter key both call verify. verify
 * checks the typed text with FlipboardManager.isPinValid. A valid PIN is saved under "last_used"
 * in the preferences, confirmed with a toast, and then the host activity finishes and
 * LaunchActivity starts. An invalid PIN shows a failure toast. If the fragment is destroyed before
 * a PIN was accepted, FlipboardManager sends a quit broadcast.
 */
package flipboard.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

public class PinFragment extends LifecycleFragment {
    @BindView(flipboard.app.R.id.pin_input)
    FLEditText input;
    /**
     * Decides in onDestroy whether leaving the screen counts as quitting.
     */
    private boolean pinAccepted;

    public static android.support.v4.app.Fragment newInstance() {
        return new PinFragment();
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getActivity().getWindow().setSoftInputMode(20);
    }

    @OnClick
    public void verify(View view) {
        String text = String.valueOf(this.input.getText());
        FlipboardActivity hostActivity = getHostActivity();
        if (hostActivity != null && text != null) {
            FlipboardManager.getInstance();
            if (FlipboardManager.isPinValid(text)) {
                FlipboardManager.getInstance();
                FlipboardManager.getPreferences().edit().putString("last_used", text).apply();
                Toaster.showCheckToast(hostActivity, "Nicely done");
                // This is set before finish() so that this fragment's onDestroy does not send the
                // quit broadcast.
                this.pinAccepted = true;
                hostActivity.finish();
                hostActivity.startActivity(new Intent(hostActivity, LaunchActivity.class));
                ScreenUtil.onActivitySwitch(hostActivity);
                return;
            }
        }
        // Reached when the PIN is rejected, and also when there is no host activity.
        Toaster.showFailToast(hostActivity, "That's not valid");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!this.pinAccepted) {
            FlipboardManager.getInstance().sendQuitBroadcast();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(flipboard.app.R.layout.pin_screen, viewGroup, false);
        ButterKnife.bind(this, inflate);
        this.input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter key submits the PIN
                if (keyEvent.getAction() != 0 || i != 66) {
                    return false;
                }
                PinFragment.this.verify(PinFragment.this.input);
                return true;
            }
        });
        return inflate;
    }
}
