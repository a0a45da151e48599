/*
 * Connects a SimplePostItemList to its toolbar view and reads the toolbar and row heights from
 * resources as pixel sizes; unbind clears only the toolbar and throws if called twice.
 */
package flipboard.gui.item;

import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class SimplePostItemList_ViewBinding implements Unbinder {
  private SimplePostItemList target;
  public SimplePostItemList_ViewBinding(SimplePostItemList target, View source) {
    this.target = target;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.simple_post_item_toolbar, "field 'toolbar'", FLToolbar.class);
    Resources res = source.getContext().getResources();
    // getDimensionPixelSize yields whole pixels, so the list's row-count division works on ints.
    target.toolBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
    target.itemHeight = res.getDimensionPixelSize(R.dimen.section_simple_post_item_height);
  }

  @Override
  public void unbind() {
    SimplePostItemList target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
