/*
 * Binds SectionActivity's three bottom-bar views from a root view and clears them on unbind;
 * ButterKnife.bind in SectionActivity relies on it.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class SectionActivity_ViewBinding implements Unbinder {
    private SectionActivity target;

    public SectionActivity_ViewBinding(SectionActivity sectionActivity, View view) {
        this.target = sectionActivity;
        // Required lookups throw when an id is missing, so binding works only with layouts that
        // contain the bottom bar, which is why it happens only in the first-launch branch.
        sectionActivity.bottomBarCreateAccountView = Utils.findRequiredView(view, R.id.section_bottom_bar_save_account, "field 'bottomBarCreateAccountView'");
        sectionActivity.swipeHintView = Utils.findRequiredViewAsType(view, R.id.section_bottom_bar_swipe_hint, "field 'swipeHintView'", TextView.class);
        sectionActivity.bottomBarViewFlipper = Utils.findRequiredViewAsType(view, R.id.section_bottom_bar_viewflipper, "field 'bottomBarViewFlipper'", ViewSwitcher.class);
    }

    @Override
    public void unbind() {
        SectionActivity target = this.target;
        // A second unbind throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bottomBarCreateAccountView = null;
        target.swipeHintView = null;
        target.bottomBarViewFlipper = null;
    }
}
