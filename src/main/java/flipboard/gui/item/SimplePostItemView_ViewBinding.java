/*
 * Wires a SimplePostItemView to its layout. Each required child view is found by id and stored in
 * the view's fields, clicks on the flip button call onFlipClicked, and clicks on the whole source
 * view call onClick. Both listeners are debouncing ones, which drop rapid repeat clicks. unbind
 * reverses all of this, nulling every field and detaching both listeners, and throws if called a
 * second time.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;

public class SimplePostItemView_ViewBinding implements Unbinder {
  private SimplePostItemView target;
  private View flipButtonClickView;
  private View sourceClickView;
  public SimplePostItemView_ViewBinding(final SimplePostItemView target, View source) {
    this.target = target;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.simple_post_item_image, "field 'imageView'", FLMediaView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.simple_post_item_title, "field 'titleTextView'", FLStaticTextView.class);
    target.attributionLayout = Utils.findRequiredView(source, R.id.simple_post_item_attribution, "field 'attributionLayout'");
    target.publisher = Utils.findRequiredViewAsType(source, R.id.simple_post_item_publisher, "field 'publisher'", FLStaticTextView.class);
    target.commentaryIcon = Utils.findRequiredViewAsType(source, R.id.simple_post_item_commentary_icon, "field 'commentaryIcon'", FLChameleonImageView.class);
    target.commentaryCount = Utils.findRequiredViewAsType(source, R.id.simple_post_item_commentary_count, "field 'commentaryCount'", FLStaticTextView.class);
    target.commentarySeparator = Utils.findRequiredViewAsType(source, R.id.simple_post_item_separator, "field 'commentarySeparator'", FLStaticTextView.class);
    View view;
    // The flip button is looked up once and serves both as the typed field and as a click source;
    // the message names both uses, so a missing id reports either one.
    view = Utils.findRequiredView(source, R.id.simple_post_item_topic_flip_button, "field 'flipButtonView' and method 'onFlipClicked'");
    target.flipButtonView = Utils.castView(view, R.id.simple_post_item_topic_flip_button, "field 'flipButtonView'", FLChameleonImageView.class);
    flipButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onFlipClicked();
      }
    });
    target.touchFeedbackView = Utils.findRequiredView(source, R.id.simple_post_item_touch_feedback, "field 'touchFeedbackView'");
    // The root view itself takes row clicks, so touches outside the flip button open the item.
    view = source;
    sourceClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    SimplePostItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.titleTextView = null;
    target.attributionLayout = null;
    target.publisher = null;
    target.commentaryIcon = null;
    target.commentaryCount = null;
    target.commentarySeparator = null;
    target.flipButtonView = null;
    target.touchFeedbackView = null;

    // Listeners are detached through the stored view references because the target's fields have
    // already been nulled above.
    flipButtonClickView.setOnClickListener(null);
    flipButtonClickView = null;
    sourceClickView.setOnClickListener(null);
    sourceClickView = null;
  }
}
