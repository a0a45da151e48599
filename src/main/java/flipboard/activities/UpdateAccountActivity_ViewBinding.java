/*
 * Connects UpdateAccountActivity to its layout. The constructor looks up each required view in the
 * source view and assigns it to the activity's fields. It also wires listeners that forward the
 * privacy switch, save button and privacy row events to the activity's handlers and reads the name
 * length limit from resources. unbind reverses this, clearing the fields and detaching the
 * listeners, and may be called once only.
 */
package flipboard.activities;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.UsernameEditText;

public class UpdateAccountActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null target marks the bindings as already released.
     */
    private UpdateAccountActivity target;

    /**
     * These view references are kept only so unbind can detach the listeners set on them.
     */
    private View viewTogglePrivate;
    private View viewUpdateButton;
    private View viewTogglePrivateContainer;

    public UpdateAccountActivity_ViewBinding(final UpdateAccountActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the view is missing or of the wrong type, naming the field in the
        // message.
        target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.update_account_avatar, "field 'avatarImageView'", ImageView.class);
        target.nameEditText = Utils.findRequiredViewAsType(source, R.id.update_account_name_edittext, "field 'nameEditText'", FLEditText.class);
        target.usernameEditText = Utils.findRequiredViewAsType(source, R.id.update_account_edit_username, "field 'usernameEditText'", UsernameEditText.class);
        target.bioEditText = Utils.findRequiredViewAsType(source, R.id.update_account_edit_bio, "field 'bioEditText'", FLEditText.class);
        view = Utils.findRequiredView(source, R.id.update_account_toggle_private, "field 'privateToggleSwitch' and method 'onTogglePrivate'");
        target.privateToggleSwitch = Utils.castView(view, R.id.update_account_toggle_private, "field 'privateToggleSwitch'", SwitchCompat.class);
        this.viewTogglePrivate = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean checked) {
                target.onTogglePrivate(checked);
            }
        });

        view = Utils.findRequiredView(source, R.id.update_button, "field 'actionBarButton' and method 'onSaveClicked'");
        target.actionBarButton = Utils.castView(view, R.id.update_button, "field 'actionBarButton'", Button.class);
        this.viewUpdateButton = view;
        // The debouncing listener ignores clicks closely following an accepted one, so a quick
        // double tap does not start two saves.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.update_account_toggle_private_container, "method 'onClickPrivacyToggleRow'");
        this.viewTogglePrivateContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPrivacyToggleRow();
            }
        });
        // Read from the source view's resources at bind time, matching the activity's integer
        // binding annotation.
        target.userFullNameMaxLength = source.getContext().getResources().getInteger(R.integer.user_full_name_max_length);
    }

    @Override
    public void unbind() {
        UpdateAccountActivity target = this.target;
        // A second unbind fails here instead of silently clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.avatarImageView = null;
        target.nameEditText = null;
        target.usernameEditText = null;
        target.bioEditText = null;
        target.privateToggleSwitch = null;
        target.actionBarButton = null;

        ((CompoundButton) viewTogglePrivate).setOnCheckedChangeListener(null);
        // Each listener is removed before its view reference is dropped, so the views stop calling
        // into the activity.
        viewTogglePrivate = null;
        viewUpdateButton.setOnClickListener(null);
        viewUpdateButton = null;
        viewTogglePrivateContainer.setOnClickListener(null);
        viewTogglePrivateContainer = null;
    }
}
