/*
 * Connects ThreadOverflowHolder to its layout: it injects the count TextView and routes clicks on
 * the overflow view to the holder's onClick, and unbind undoes both.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;

public class ThreadOverflowHolder_ViewBinding implements Unbinder {
  private View overflowView;
  private ThreadOverflowHolder target;

  public ThreadOverflowHolder_ViewBinding(final ThreadOverflowHolder target, View source) {
    this.target = target;

    target.threadOverflowCountDisplay = Utils.findRequiredViewAsType(source, R.id.global_commentary_thread_overflow_count, "field 'threadOverflowCountDisplay'", TextView.class);
    overflowView = Utils.findRequiredView(source, R.id.global_commentary_thread_overflow_view, "method 'onClick'");
    // DebouncingOnClickListener filters rapid repeat taps before calling doClick, so a quick
    // double tap does not fire onOverflowClicked several times.
    overflowView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    ThreadOverflowHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.threadOverflowCountDisplay = null;

    // The listener holds the holder, so it is removed from the view as well as dropping
    // overflowView.
    overflowView.setOnClickListener(null);
    overflowView = null;
  }
}
