/*
 * Shows related magazines in a list row: the constructor injects gridView from the row's view,
 * which bindMagazines needs, then each bind caps the grid at two rows and hands it the magazines.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.StaticMagazineGrid;
import flipboard.model.Magazine;

import java.util.List;

public class RelatedMagazinesHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.related_magazines_grid) StaticMagazineGrid gridView;

    public RelatedMagazinesHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public final void bindMagazines(List<Magazine> magazines) {
        gridView.setMaxRows(2);
        gridView.setMagazines(magazines);
    }
}
