/*
 * Binds the clear-recent-search text view of a header row into a RecentSearchViewHolder field, and
 * clears that field again on unbind.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class RecentTrendingSearchAdapter$RecentSearchViewHolder_ViewBinding implements Unbinder {
  private RecentTrendingSearchAdapter.RecentSearchViewHolder target;

  public RecentTrendingSearchAdapter$RecentSearchViewHolder_ViewBinding(RecentTrendingSearchAdapter.RecentSearchViewHolder target,
      View source) {
    this.target = target;

    // Throws when the row has no view with this id, or that view is not an FLTextView, so a layout
    // mismatch shows up at bind time.
    target.clearRecentSearch = Utils.findRequiredViewAsType(source, R.id.clear_recent_search, "field 'clearRecentSearch'", FLTextView.class);
  }

  @Override
  public void unbind() {
    RecentTrendingSearchAdapter.RecentSearchViewHolder target = this.target;
    // Clearing target first makes unbind a one-shot call; a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clearRecentSearch = null;
  }
}
