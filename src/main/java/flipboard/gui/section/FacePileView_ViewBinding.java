/*
 * Fills FacePileView's avatar size and gap fields with pixel sizes from resources; the public
 * constructor reads them through the view's context. unbind has nothing to clear, since only int
 * fields are set.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import flipboard.app.R;

public class FacePileView_ViewBinding implements Unbinder {
    @Deprecated
    public FacePileView_ViewBinding(FacePileView facePileView, View view) {
        this(facePileView, view.getContext());
    }

    private FacePileView_ViewBinding(FacePileView facePileView, Context context) {
        Resources resources = context.getResources();
        facePileView.avatarIconSize = resources.getDimensionPixelSize(R.dimen.author_icon_size);
        facePileView.avatarGapWidth = resources.getDimensionPixelSize(R.dimen.item_space);
    }

    @Override
    public void unbind() {
    }
}
