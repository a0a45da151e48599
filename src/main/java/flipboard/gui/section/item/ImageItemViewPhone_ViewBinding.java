/*
 * Connects an inflated ImageItemViewPhone to its child views. The constructor looks each one up by
 * id in the source view, assigns it to the matching field, and reads the action bar height
 * dimension. unbind later clears those view fields.
 */
package flipboard.gui.section.item;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;

public class ImageItemViewPhone_ViewBinding implements Unbinder {
  private ImageItemViewPhone target;

  public ImageItemViewPhone_ViewBinding(ImageItemViewPhone target, View source) {
    this.target = target;

    // Each lookup is required, so a layout lacking any of these ids fails here instead of leaving
    // a field null.
    target.bottomGradient = Utils.findRequiredView(source, R.id.gradient_bottom, "field 'bottomGradient'");
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.topicTagView = Utils.findRequiredViewAsType(source, R.id.item_image_phone_topic_tag, "field 'topicTagView'", TopicTagView.class);
    target.attributionWrapper = Utils.findRequiredViewAsType(source, R.id.item_image_phone_attribution_wrapper, "field 'attributionWrapper'", LinearLayout.class);
    target.serviceIconView = Utils.findRequiredViewAsType(source, R.id.item_image_phone_service_icon, "field 'serviceIconView'", FLMediaView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.item_image_phone_attribution_text, "field 'titleView'", FLTextView.class);
    target.actionBarHeight = source.getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageItemViewPhone target = this.target;
    // A second unbind throws, because the first one clears target. actionBarHeight is left as it
    // is.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomGradient = null;
    target.itemActionBar = null;
    target.topicTagView = null;
    target.attributionWrapper = null;
    target.serviceIconView = null;
    target.titleView = null;
  }
}
