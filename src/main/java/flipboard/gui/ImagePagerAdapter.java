/*
 * Pages through a list of items as full-screen images: each page is a new FLMediaView with a black
 * background, filled from the Image that a subclass derives from an item through getImage. The
 * item list is copied once when the adapter is built, and pages are created and removed on demand,
 * with live page views kept by position.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.Image;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ImagePagerAdapter<T> extends PagerAdapter {
    private SparseArray<View> views = new SparseArray<View>();
    private final List<T> items = new ArrayList<T>();

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        T item = items.get(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(R.color.black);
        ImageManager.createBuilder(container.getContext()).load(getImage(item)).loadIntoMediaView(mediaView);
        views.put(position, mediaView);
        container.addView(mediaView);
        return mediaView;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not change the page count or contents.
     */
    public ImagePagerAdapter(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public abstract Image getImage(T item);

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
