/*
 * Switches to the given section's screen: it builds a section intent from the section's TOC remote
 * id and the source, starts it with custom switch animations and finishes the current activity.
 * The intent carries the "launched_by_flipboard_activity" flag set to false.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.Navigator;

public final class SocialBarTabletClickListener implements View.OnClickListener {
    final SocialBarTablet tablet;
    final Section section;
    final String source;

    public SocialBarTabletClickListener(
            final SocialBarTablet tablet,
            final Section section,
            final String source) {
        this.tablet = tablet;
        this.section = section;
        this.source = source;
    }

    @Override
    public final void onClick(View v) {
        // The bar's context must be an Activity, or this cast fails.
        final Activity activity = (Activity) tablet.getContext();
        Intent intent = Navigator.createSectionIntent(activity, section.tocSection.getRemoteid(), source);
        intent.putExtra("launched_by_flipboard_activity", false);
        activity.startActivity(intent);
        // Called right after startActivity, so the custom animations apply to this switch; finish
        // then removes the current screen from the back stack.
        activity.overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out);
        activity.finish();
    }
}
