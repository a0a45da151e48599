/*
 * Assigns the preview's four child views to its fields by ID and clears them on unbind. The
 * constructor needs the view that holds the inflated children.
 */
package flipboard.gui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class SocialItemPreview_ViewBinding implements Unbinder {
    private SocialItemPreview target;

    public SocialItemPreview_ViewBinding(SocialItemPreview target, View view) {
        this.target = target;
        // findRequiredViewAsType fails when the ID is missing or has another type, and the field
        // description appears in that error.
        target.imageView = Utils.findRequiredViewAsType(view, R.id.preview_image, "field 'imageView'", FLMediaView.class);
        target.labelContainer = Utils.findRequiredViewAsType(view, R.id.preview_label_container, "field 'labelContainer'",
                LinearLayout.class);
        target.titleView = Utils.findRequiredViewAsType(view, R.id.preview_title, "field 'titleView'", FLTextView.class);
        target.sourceView = Utils.findRequiredViewAsType(view, R.id.preview_source, "field 'sourceView'", FLTextView.class);
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran, so a second call does nothing.
        if (target != null) {
            target.imageView = null;
            target.labelContainer = null;
            target.titleView = null;
            target.sourceView = null;
            target = null;
        }
    }
}
