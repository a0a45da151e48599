package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import flipboard.app.R;
import flipboard.gui.FLTextView;

/**
 * Binds the AboutActivity fields and the logo click by view id. The ids must exist in the
 * about_screen layout that the activity sets first.
 */
public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;
    private View logoView;

    public AboutActivity_ViewBinding(final AboutActivity aboutActivity, View view) {
        this.target = aboutActivity;
        // Each call names its target field and passes FLTextView.class as the expected view type.
        aboutActivity.flipboardVersion = b_2.b(view, R.id.about_flipboard_version, "field 'flipboardVersion'", FLTextView.class);
        aboutActivity.flipboardCopyright = b_2.b(view, R.id.about_flipboard_copyright, "field 'flipboardCopyright'", FLTextView.class);
        aboutActivity.buildDate = b_2.b(view, R.id.about_build_date, "field 'buildDate'", FLTextView.class);
        aboutActivity.udid = b_2.b(view, R.id.about_udid, "field 'udid'", FLTextView.class);
        aboutActivity.userId = b_2.b(view, R.id.about_userid, "field 'userId'", FLTextView.class);
        View logo = b_2.a(view, R.id.about_flipboard_logo, "method 'onClickFlipboardLogo'");
        this.logoView = logo;
        // Clicks are forwarded to the activity instance captured when binding ran.
        logo.setOnClickListener(new a_2() {
            @Override
            public final void a(View clicked) {
                aboutActivity.onClickFlipboardLogo();
            }
        });
    }
}
