/*
 * Connects a GenericEducationView to five child views found under a root view, and later cuts
 * those links. The constructor looks up each id in the root and casts the view to the type its
 * field expects. ButterKnife's Utils.findRequiredViewAsType throws if a view is missing, and the
 * quoted field name goes into the message.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class GenericEducationView_ViewBinding implements Unbinder {
    private GenericEducationView target;

    /**
     * The root view has to contain every one of the five ids, because a single missing view makes
     * construction fail.
     */
    public GenericEducationView_ViewBinding(GenericEducationView genericEducationView, View view) {
        this.target = genericEducationView;
        genericEducationView.titleTextView = Utils.findRequiredViewAsType(view, R.id.edu_module_title, "field 'titleTextView'", FLTextView.class);
        genericEducationView.bodyTextView = Utils.findRequiredViewAsType(view, R.id.edu_module_body, "field 'bodyTextView'", FLTextView.class);
        genericEducationView.backgroundImageView = Utils.findRequiredViewAsType(view, R.id.edu_module_background, "field 'backgroundImageView'", FLMediaView.class);
        genericEducationView.buttonView = Utils.findRequiredViewAsType(view, R.id.edu_module_button, "field 'buttonView'", FLButton.class);
        genericEducationView.headerIconView = Utils.findRequiredViewAsType(view, R.id.edu_module_header_icon, "field 'headerIconView'", ImageView.class);
    }

    @Override
    public void unbind() {
        GenericEducationView genericEducationView = this.target;
        if (genericEducationView == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared before the fields, so unbind works only once and any later call
        // throws IllegalStateException.
        this.target = null;
        genericEducationView.titleTextView = null;
        genericEducationView.bodyTextView = null;
        genericEducationView.backgroundImageView = null;
        genericEducationView.buttonView = null;
        genericEducationView.headerIconView = null;
    }
}
