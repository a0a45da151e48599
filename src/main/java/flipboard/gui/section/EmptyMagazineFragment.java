/*
 * Shows a fixed empty-magazine layout; the fragment has no state or logic beyond inflating that
 * view.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.app.R;

public final class EmptyMagazineFragment extends LifecycleFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.empty_magazine, container, false);
    }
}
