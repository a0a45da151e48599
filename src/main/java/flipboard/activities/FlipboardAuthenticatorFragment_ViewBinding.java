/*
 * Wires the scan button in the authenticator layout to
 * FlipboardAuthenticatorFragment.onClickScanQrCode through a debounced click listener. It keeps
 * the view so that unbind can detach the listener; unbind works once and throws on a second call.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;

public class FlipboardAuthenticatorFragment_ViewBinding implements Unbinder {
  private FlipboardAuthenticatorFragment target;

  private View scanQrCodeView;

  public FlipboardAuthenticatorFragment_ViewBinding(final FlipboardAuthenticatorFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.flipboard_authenticator_scan_qr_code, "method 'onClickScanQrCode'");
    scanQrCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickScanQrCode();
      }
    });
  }

  public void unbind() {
    FlipboardAuthenticatorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;


    // No fragment fields are bound, so unbind has only the click listener to clear.
    scanQrCodeView.setOnClickListener(null);
    scanQrCodeView = null;
  }
}
