/*
 * Callback that receives each matching view, typed to a View subclass.
 */
package flipboard.util;

import android.view.View;

/**
 * Called with each view a search over a view tree finds.
 */
public interface ViewCallback<T extends View> {

    void onView(T view);
}
