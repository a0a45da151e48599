/*
 * Attaches the fragment's toolbar and contributor list view from its inflated layout, failing if
 * either id is absent or has the wrong type. unbind nulls both fields and works once; after that
 * the cleared target makes it throw.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class MagazineContributorsFragment_ViewBinding implements Unbinder {
    private MagazineContributorsFragment target;

    public MagazineContributorsFragment_ViewBinding(MagazineContributorsFragment target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
        target.contributorsListView = Utils.findRequiredViewAsType(source, R.id.magazine_contributors_list, "field 'contributorsListView'", ListView.class);
    }

    @Override
    public void unbind() {
        MagazineContributorsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.contributorsListView = null;
    }
}
