/*
 * Fills the header row holder's title text view from the inflated header layout and clears it
 * again on unbind. A second unbind throws because the stored target is already null.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView2;

public class MagazineContributorsFragment$ContributorsAdapter$HeaderRow_ViewBinding implements Unbinder {
    private MagazineContributorsFragment.ContributorsAdapter.HeaderRow target;

    public MagazineContributorsFragment$ContributorsAdapter$HeaderRow_ViewBinding(MagazineContributorsFragment.ContributorsAdapter.HeaderRow target, View source) {
        this.target = target;

        target.headerTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'headerTextView'", FLTextView2.class);
    }

    @Override
    public void unbind() {
        MagazineContributorsFragment.ContributorsAdapter.HeaderRow target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling the stored target before clearing fields is what makes unbind single-use.
        this.target = null;

        target.headerTextView = null;
    }
}
