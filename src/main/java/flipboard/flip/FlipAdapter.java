/*
 * Is the abstract page source of a flip view: subclasses supply the count and the pages. The flip
 * view creates and removes pages through instantiatePage and destroyPage, which pass the flip view
 * itself as the container to the subclass methods. Changes reach the flip view through the shared
 * DataSetObservable: observers registered here are called when notifyChanged runs.
 */
package flipboard.flip;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link FlipView}. Like a pager adapter: each position gets an item from
 * {@link #instantiateItem}, which adds its view to the container, and the flip view later finds the
 * page view of an item through {@link #isViewFromObject}.
 */
public abstract class FlipAdapter {

    /** Item position meaning "the item is where it was". */
    public static final int POSITION_UNCHANGED = -1;
    /** Item position meaning "the item is gone"; the flip view destroys its page. */
    public static final int POSITION_NONE = -2;

    /** The flip views showing this adapter listen here for changes of the data set. */
    final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Creates the page for {@code position}, adds its view to {@code container} and returns the
     * item that stands for the page.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page of {@code object} from {@code container}. */
    public abstract void destroyItem(ViewGroup container, Object object);

    /**
     * This lets the flip view match a page view to the item that instantiateItem returned for it.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The new position of an item after the data set changed, {@link #POSITION_UNCHANGED} or
     * {@link #POSITION_NONE}. By default every item stays where it is.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /**
     * Being final and package-private, this always routes page creation to the subclass's
     * instantiateItem, with the flip view as the container.
     */
    final Object instantiatePage(FlipView flipView, int position) {
        return instantiateItem(flipView, position);
    }

    final void destroyPage(FlipView flipView, Object object) {
        destroyItem(flipView, object);
    }

    /**
     * DataSetObservable throws if the same observer is registered twice.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    /** Tells the flip views that the data set changed, so they re-read count and positions. */
    public void notifyChanged() {
        observable.notifyChanged();
    }
}
