/*
 * Connects a ConfirmEmailHeaderView to its children: the constructor looks up the title, message,
 * email field and button by id and fails with the quoted field description if any is missing or of
 * the wrong type. Clicks on the button are routed to confirmEmail. unbind reverses this exactly
 * once, clearing the target's fields and the click listener.
 */
package flipboard.gui.section.header;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;

public class ConfirmEmailHeaderView_ViewBinding implements Unbinder {
  private ConfirmEmailHeaderView target;

  /**
   * Kept separately so unbind can still remove the click listener after the target's button field
   * has been nulled.
   */
  private View confirmButton;

  public ConfirmEmailHeaderView_ViewBinding(final ConfirmEmailHeaderView target, View source) {
    this.target = target;

    View view;
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.confirm_email_title, "field 'titleTextView'", FLTextView.class);
    target.messageTextView = Utils.findRequiredViewAsType(source, R.id.confirm_email_message, "field 'messageTextView'", FLTextView.class);
    target.emailEditTextView = Utils.findRequiredViewAsType(source, R.id.confirm_email_user_email, "field 'emailEditTextView'", FLEditText.class);
    view = Utils.findRequiredView(source, R.id.confirm_email_confirm_button, "field 'confirmButtonView' and method 'confirmEmail'");
    target.confirmButtonView = Utils.castView(view, R.id.confirm_email_confirm_button, "field 'confirmButtonView'", FLButton.class);
    confirmButton = view;
    // The debouncing listener lets a quick double tap reach confirmEmail only once, avoiding
    // duplicate update requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View clicked) {
        target.confirmEmail();
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmEmailHeaderView target = this.target;
    // A null target means unbind has already run, so a second call fails loudly instead of
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.messageTextView = null;
    target.emailEditTextView = null;
    target.confirmButtonView = null;

    confirmButton.setOnClickListener(null);
    confirmButton = null;
  }
}
