package flipboard.gui.section.header;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;

/**
 * Binds the header's views by id and wires the confirm button to confirmEmail.
 */
public class ConfirmEmailHeaderView_ViewBinding implements Unbinder {
  private ConfirmEmailHeaderView target;

  private View confirmButton;

  public ConfirmEmailHeaderView_ViewBinding(final ConfirmEmailHeaderView target, View source) {
    this.target = target;

    View view;
    target.titleTextView = Utils.b(source, R.id.confirm_email_title, "field 'titleTextView'", FLTextView.class);
    target.messageTextView = Utils.b(source, R.id.confirm_email_message, "field 'messageTextView'", FLTextView.class);
    target.emailEditTextView = Utils.b(source, R.id.confirm_email_user_email, "field 'emailEditTextView'", FLEditText.class);
    // The button view is looked up once and reused for both the field and the click handler.
    view = Utils.findRequiredView(source, R.id.confirm_email_confirm_button, "field 'confirmButtonView' and method 'confirmEmail'");
    target.confirmButtonView = Utils.c(view, R.id.confirm_email_confirm_button, "field 'confirmButtonView'", FLButton.class);
    confirmButton = view;
    // A debouncing listener stops rapid repeat taps from firing several update requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void a(
          View clicked) {
        target.confirmEmail();
      }
    });
  }
}
