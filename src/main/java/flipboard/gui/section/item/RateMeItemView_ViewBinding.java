/*
 * Connects RateMeItemView's fields to child views of source by id. It attaches a
 * DebouncingOnClickListener to the yes, no and support views, which call rateMe, noThanks and
 * support; these listeners ignore clicks that come too soon after one already handled. The three
 * clickable views are also kept here so unbind can detach their listeners after it nulls the
 * target's fields. unbind may run only once.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class RateMeItemView_ViewBinding implements Unbinder {
  private RateMeItemView target;

  /**
   * Held only so unbind can remove the listener from this view.
   */
  private View yesButtonView;

  private View noButtonView;

  private View supportButtonView;

  public RateMeItemView_ViewBinding(final RateMeItemView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.rate_me_yes_button, "field 'yesButton' and method 'rateMe'");
    target.yesButton = view;
    yesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.rateMe();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_me_no_button, "field 'noButton' and method 'noThanks'");
    target.noButton = view;
    noButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.noThanks();
      }
    });
    target.messageView = Utils.findRequiredView(source, R.id.rate_me_message, "field 'messageView'");
    target.afterTopTextView = Utils.findRequiredViewAsType(source, R.id.rate_me_after_top, "field 'afterTopTextView'", TextView.class);
    target.afterBottomTextView = Utils.findRequiredViewAsType(source, R.id.rate_me_after_bottom, "field 'afterBottomTextView'", TextView.class);
    // The support view is found as a plain View and then cast, so the same reference serves both
    // the typed field and the listener.
    view = Utils.findRequiredView(source, R.id.rate_me_support_button, "field 'supportText' and method 'support'");
    target.supportText = Utils.castView(view, R.id.rate_me_support_button, "field 'supportText'", FLTextView.class);
    this.supportButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.support();
      }
    });
  }

  @Override
  public void unbind() {
    RateMeItemView target = this.target;
    // A second unbind throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.yesButton = null;
    target.noButton = null;
    target.messageView = null;
    target.afterTopTextView = null;
    target.afterBottomTextView = null;
    target.supportText = null;

    // Removing the listeners stops the views from calling into a target whose fields are now null.
    yesButtonView.setOnClickListener(null);
    yesButtonView = null;
    noButtonView.setOnClickListener(null);
    noButtonView = null;
    supportButtonView.setOnClickListener(null);
    supportButtonView = null;
  }
}
