/*
 * Binds AlbumItemView's annotated fields to the matching child views found under a source view,
 * and nulls them again on unbind.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionItem;
import flipboard.gui.section.ItemActionBar;

public class AlbumItemView_ViewBinding implements Unbinder {
  private AlbumItemView target;

  /**
   * Each lookup is required, so ButterKnife throws if a view with that id is missing or has the
   * wrong type.
   */
  public AlbumItemView_ViewBinding(AlbumItemView target, View source) {
    this.target = target;

    target.attribution = Utils.findRequiredViewAsType(source, R.id.attribution, "field 'attribution'", AttributionItem.class);
    target.hostMention = Utils.findRequiredViewAsType(source, R.id.host, "field 'hostMention'", FLStaticTextView.class);
    target.imageCount = Utils.findRequiredViewAsType(source, R.id.section_button, "field 'imageCount'", FLButton.class);
    target.share = Utils.findRequiredView(source, R.id.share, "field 'share'");
    target.flipIt = Utils.findRequiredView(source, R.id.flip_it_button, "field 'flipIt'");
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", FLStaticTextView.class);
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.album_item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.topicTagView = Utils.findRequiredViewAsType(source, R.id.item_album_topic_tag, "field 'topicTagView'", TopicTagView.class);
  }

  @Override
  public void unbind() {
    AlbumItemView target = this.target;
    // Unbinding works once; a second call finds target cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each bound field is released so the view no longer holds its children through these
    // references.
    target.attribution = null;
    target.hostMention = null;
    target.imageCount = null;
    target.share = null;
    target.flipIt = null;
    target.title = null;
    target.itemActionBar = null;
    target.topicTagView = null;
  }
}
