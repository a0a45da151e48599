/*
 * Wires AboutActivity to its layout: the constructor assigns the five text view fields and gives
 * the logo a click listener that calls onClickFlipboardLogo, and unbind undoes all of it.
 * findRequiredViewAsType and findRequiredView throw when an id is absent or the view has the wrong
 * type, naming the field or method in the message.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;
    private View logoView;

    public AboutActivity_ViewBinding(final AboutActivity aboutActivity, View view) {
        this.target = aboutActivity;
        aboutActivity.flipboardVersion = Utils.findRequiredViewAsType(view, R.id.about_flipboard_version, "field 'flipboardVersion'", FLTextView.class);
        aboutActivity.flipboardCopyright = Utils.findRequiredViewAsType(view, R.id.about_flipboard_copyright, "field 'flipboardCopyright'", FLTextView.class);
        aboutActivity.buildDate = Utils.findRequiredViewAsType(view, R.id.about_build_date, "field 'buildDate'", FLTextView.class);
        aboutActivity.udid = Utils.findRequiredViewAsType(view, R.id.about_udid, "field 'udid'", FLTextView.class);
        aboutActivity.userId = Utils.findRequiredViewAsType(view, R.id.about_userid, "field 'userId'", FLTextView.class);
        View logo = Utils.findRequiredView(view, R.id.about_flipboard_logo, "method 'onClickFlipboardLogo'");
        this.logoView = logo;
        // DebouncingOnClickListener drops a click that follows another too closely, so a quick
        // double tap opens the help center once.
        logo.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clicked) {
                aboutActivity.onClickFlipboardLogo();
            }
        });
    }

    @Override
    public void unbind() {
        AboutActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flipboardVersion = null;
        target.flipboardCopyright = null;
        target.buildDate = null;
        target.udid = null;
        target.userId = null;

        // The listener holds the activity, so removing it drops that reference along with the
        // nulled fields.
        logoView.setOnClickListener(null);
        logoView = null;
    }
}
