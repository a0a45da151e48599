package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Common interface for section item views.
 */
public interface SectionItemView {

    /**
     * The action ids are ints defined by the implementations; PostItemView only handles 0.
     */
    boolean isActionActive(int action);

    /**
     * Returns null when the view has no view for that action.
     */
    View getActionView(int action);

    void setActionClickListener(int action, View.OnClickListener clickListener);

    /**
     * Returns true if this view is highlighted.
     */
    boolean isHighlighted();

    /**
     * Binds the item; onMeasure in PostItemView needs this to have been called first.
     */
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    View getView();
}
