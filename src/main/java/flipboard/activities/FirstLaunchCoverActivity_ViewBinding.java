/*
 * Binds the cover layout to FirstLaunchCoverActivity. The constructor finds the image and the
 * continue button, stores them in the activity's fields, and wires the continue button and the tap
 * target to their handlers through debounced click listeners. unbind reverses this exactly once,
 * nulling the activity's fields and removing both listeners.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;

public class FirstLaunchCoverActivity_ViewBinding implements Unbinder {
  private FirstLaunchCoverActivity target;

  /**
   * The clickable views are kept here so that unbind can remove their listeners.
   */
  private View continueButtonView;

  private View tapTargetView;

  public FirstLaunchCoverActivity_ViewBinding(final FirstLaunchCoverActivity target, View source) {
    this.target = target;

    View view;
    target.coverPanningImageView = Utils.findRequiredViewAsType(source, R.id.first_launch_cover_image, "field 'coverPanningImageView'", PanningImageView.class);
    view = Utils.findRequiredView(source, R.id.first_launch_cover_continue, "field 'continueButton' and method 'onClickContinue'");
    target.continueButton = Utils.castView(view, R.id.first_launch_cover_continue, "field 'continueButton'", IconButton.class);
    continueButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContinue();
      }
    });
    view = Utils.findRequiredView(source, R.id.first_launch_cover_tap_target, "method 'onClickCover'");
    tapTargetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCover();
      }
    });
  }

  public void unbind() {
    FirstLaunchCoverActivity target = this.target;
    // Because target is cleared on the first call, a second unbind throws instead of acting again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coverPanningImageView = null;
    target.continueButton = null;

    continueButtonView.setOnClickListener(null);
    continueButtonView = null;
    tapTargetView.setOnClickListener(null);
    tapTargetView = null;
  }
}
