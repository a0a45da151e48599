/*
 * Connects SectionHeaderView's bottomLineView field to its bottom_line child and clears the field
 * again on unbind.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class SectionHeaderView_ViewBinding implements Unbinder {
    private SectionHeaderView target;

    public SectionHeaderView_ViewBinding(SectionHeaderView target, View source) {
        this.target = target;

        // Throws if the source layout has no bottom_line child.
        target.bottomLineView = Utils.findRequiredView(source, R.id.bottom_line, "field 'bottomLineView'");
    }

    @Override
    public void unbind() {
        SectionHeaderView target = this.target;
        // A second unbind throws, because the first one cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bottomLineView = null;
    }
}
