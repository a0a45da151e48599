/*
 * Connects PostItemViewNarrow's four annotated fields to child views of source, looked up by id,
 * through ButterKnife's required-view lookup, which fails if a view is missing or of the wrong
 * type. unbind nulls the same fields and may run only once.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionSmall;

public class PostItemViewNarrow_ViewBinding implements Unbinder {
  private PostItemViewNarrow target;

  public PostItemViewNarrow_ViewBinding(PostItemViewNarrow target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.post_item_narrow_title, "field 'title'", FLTextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.post_item_narrow_image, "field 'image'", FLMediaView.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.post_item_narrow_video_indicator, "field 'videoIcon'", ImageView.class);
    target.smallAttribution = Utils.findRequiredViewAsType(source, R.id.post_item_narrow_attribution_small, "field 'smallAttribution'", AttributionSmall.class);
  }

  @Override
  public void unbind() {
    PostItemViewNarrow target = this.target;
    // A second unbind throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.image = null;
    target.videoIcon = null;
    target.smallAttribution = null;
  }
}
