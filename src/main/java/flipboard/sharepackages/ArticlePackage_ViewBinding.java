/*
 * Connects the six annotated fields of an ArticlePackage to views looked up by id in the source
 * view, and clears them again on unbind. The binder holds its target only until unbind, and a
 * second unbind throws instead of doing nothing.
 */
package flipboard.sharepackages;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public final class ArticlePackage_ViewBinding implements Unbinder {
  private ArticlePackage target;

  public ArticlePackage_ViewBinding(ArticlePackage target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view is not of the requested class, and the
    // message names the field that could not be filled.
    target.backgroundImageView = Utils.findRequiredViewAsType(source, R.id.share_package_article_background_image, "field 'backgroundImageView'", FLMediaView.class);
    target.flipboardLogoView = Utils.findRequiredViewAsType(source, R.id.share_package_article_flipboard_logo, "field 'flipboardLogoView'", ImageView.class);
    target.textContainer = Utils.findRequiredViewAsType(source, R.id.share_package_article_text_container, "field 'textContainer'", LinearLayout.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.share_package_article_title, "field 'titleView'", FLTextView.class);
    target.publisherTextView = Utils.findRequiredViewAsType(source, R.id.share_package_article_publisher, "field 'publisherTextView'", FLTextView.class);
    target.imageAttributionTextView = Utils.findRequiredViewAsType(source, R.id.share_package_article_image_attribution, "field 'imageAttributionTextView'", FLTextView.class);
  }

  @Override
  public void unbind() {
    ArticlePackage target = this.target;
    // A repeated unbind is treated as misuse and raises IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so this binder no longer
    // holds the view.
    this.target = null;

    target.backgroundImageView = null;
    target.flipboardLogoView = null;
    target.textContainer = null;
    target.titleView = null;
    target.publisherTextView = null;
    target.imageAttributionTextView = null;
  }
}
