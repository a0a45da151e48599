/*
 * Looks up the toolbar in the source view and assigns it to ComposeActivity; unbind clears it and
 * throws if called a second time.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class ComposeActivity_ViewBinding implements Unbinder {
  private ComposeActivity target;

  public ComposeActivity_ViewBinding(ComposeActivity target, View source) {
    this.target = target;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
  }

  @Override
  public void unbind() {
    ComposeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
