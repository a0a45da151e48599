/*
 * Placeholder section item that only inflates the flagged-item layout and ignores binding,
 * reporting no feed item, no action views and no active or highlighted state.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Holds the view that is shown in place of a flagged section item.
 */
public final class FlaggedItemHolder implements SectionItemView {

    final View view;

    public FlaggedItemHolder(Context context, ViewGroup parent) {
        // The layout is inflated against the parent to get its layout params but is not attached,
        // so the caller must add the view itself.
        view = LayoutInflater.from(context).inflate(R.layout.flagged_item, parent, false);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
    }

    @Override
    public final FeedItem getItem() {
        return null;
    }

    @Override
    public final View getView() {
        return view;
    }

    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionId, View.OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int topOffset) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }
}
