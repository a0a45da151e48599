/*
 * Assigns each view field of an AudioView from the child with the matching id in a source view,
 * checking that each one exists and has the expected type. unbind nulls those fields and the
 * target, so a second call fails.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;

public class AudioView_ViewBinding implements Unbinder {
  private AudioView target;

  public AudioView_ViewBinding(AudioView target, View source) {
    this.target = target;

    // The quoted field name goes into the error raised when the view is missing or has the wrong
    // type.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.item_title, "field 'titleView'", FLTextView.class);
    target.durationView = Utils.findRequiredViewAsType(source, R.id.item_duration, "field 'durationView'", FLTextView.class);
    target.subtitleView = Utils.findRequiredViewAsType(source, R.id.item_subtitle, "field 'subtitleView'", FLTextView.class);
    target.serviceIconView = Utils.findRequiredViewAsType(source, R.id.item_service_icon, "field 'serviceIconView'", ImageView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.item_image, "field 'imageView'", FLMediaView.class);
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.playOverlay = Utils.findRequiredViewAsType(source, R.id.item_play_overlay, "field 'playOverlay'", ImageView.class);
    target.centerContainer = Utils.findRequiredViewAsType(source, R.id.audio_item_center_container, "field 'centerContainer'", ViewGroup.class);
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'contentContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AudioView target = this.target;
    // Clearing target before the fields are nulled makes any second unbind throw instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.durationView = null;
    target.subtitleView = null;
    target.serviceIconView = null;
    target.imageView = null;
    target.itemActionBar = null;
    target.playOverlay = null;
    target.centerContainer = null;
    target.contentContainer = null;
  }
}
