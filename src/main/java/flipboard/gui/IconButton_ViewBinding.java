/*
 * Connects an IconButton to its icon, label, loading group, spinner and loading text found under a
 * root view, and unbind clears them again. A missing id makes the ButterKnife lookup throw and
 * name the field. The loading group is fetched as a plain View without a type check, while the
 * others are cast to their field types.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class IconButton_ViewBinding implements Unbinder {
    private IconButton target;

    /**
     * The root has to contain all five ids, including the loading views, even if loading is never
     * shown.
     */
    public IconButton_ViewBinding(IconButton iconButton, View view) {
        this.target = iconButton;
        iconButton.iconImageView = Utils.findRequiredViewAsType(view, R.id.icon_button_icon, "field 'iconImageView'", ImageView.class);
        iconButton.textView = Utils.findRequiredViewAsType(view, R.id.icon_button_text, "field 'textView'", TextView.class);
        iconButton.loadingViewGroup = Utils.findRequiredView(view, R.id.icon_button_loading_viewgroup, "field 'loadingViewGroup'");
        iconButton.loadingIndicatorView = Utils.findRequiredViewAsType(view, R.id.icon_button_loading_indicator, "field 'loadingIndicatorView'", ProgressBar.class);
        iconButton.loadingTextView = Utils.findRequiredViewAsType(view, R.id.icon_button_loading_text, "field 'loadingTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        IconButton iconButton = this.target;
        if (iconButton == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is nulled first, so a second unbind throws IllegalStateException instead of
        // clearing again.
        this.target = null;
        iconButton.iconImageView = null;
        iconButton.textView = null;
        iconButton.loadingViewGroup = null;
        iconButton.loadingIndicatorView = null;
        iconButton.loadingTextView = null;
    }
}
