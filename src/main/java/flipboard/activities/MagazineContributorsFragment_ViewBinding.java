package flipboard.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

/**
 * Binds the fragment's toolbar and contributor list, which must both exist in the
 * magazine_contributors layout.
 */
public class MagazineContributorsFragment_ViewBinding implements Unbinder {
    private MagazineContributorsFragment target;

    public MagazineContributorsFragment_ViewBinding(MagazineContributorsFragment target, View source) {
        this.target = target;

        target.toolbar = butterknife.a.b_2.b(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
        target.contributorsListView = butterknife.a.b_2.b(source, R.id.magazine_contributors_list, "field 'contributorsListView'", ListView.class);
    }
}
