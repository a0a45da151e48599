/*
 * Looks up the four required child views of an ImageDetailView in the source view and stores them
 * in the target's fields; unbind nulls those fields again and may run only once.
 */
package flipboard.gui.item;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDetailView_ViewBinding implements Unbinder {
  private ImageDetailView target;
  public ImageDetailView_ViewBinding(ImageDetailView target, View source) {
    this.target = target;
    // findRequiredViewAsType fails if the id is missing or the view has another type, so the
    // layout must contain all four ids with these types.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageViewTouch.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", FLTextView.class);
    target.albumItemTitle = Utils.findRequiredViewAsType(source, R.id.album_item_title, "field 'albumItemTitle'", FLTextView.class);
    target.albumItemButton = Utils.findRequiredViewAsType(source, R.id.storyboard_album_item_button, "field 'albumItemButton'", Button.class);
  }

  @Override
  public void unbind() {
    ImageDetailView target = this.target;
    // A second unbind finds the target already null and throws, so each binding is released
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.titleView = null;
    target.albumItemTitle = null;
    target.albumItemButton = null;
  }
}
