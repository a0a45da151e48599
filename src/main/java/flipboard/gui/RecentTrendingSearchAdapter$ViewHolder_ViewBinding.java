/*
 * Binds the item text view of a suggestion row into a ViewHolder and nulls it on unbind; a missing
 * or mistyped view throws when the row is bound.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class RecentTrendingSearchAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RecentTrendingSearchAdapter.ViewHolder target;

  public RecentTrendingSearchAdapter$ViewHolder_ViewBinding(RecentTrendingSearchAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.itemTitle = Utils.findRequiredViewAsType(source, R.id.recent_trending_search_item_text, "field 'itemTitle'", FLTextView.class);
  }

  @Override
  public void unbind() {
    RecentTrendingSearchAdapter.ViewHolder target = this.target;
    // unbind works once; after target is cleared, any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemTitle = null;
  }
}
