/*
 * Connects SearchActivity to its layout: it injects the search view, result list and search box,
 * and looks up the left button once so it serves both as the leftButton field and as the click
 * source for onBackButtonClicked; unbind clears the fields and the listener.
 */
package flipboard.gui.discovery;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  private View leftButtonView;

  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", FLSearchView.class);
    target.searchList = Utils.findRequiredViewAsType(source, R.id.search_result_list_view, "field 'searchList'", ListView.class);
    target.searchBox = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'searchBox'", FLSearchEditText.class);
    View view = Utils.findRequiredView(source, R.id.left_button, "field 'leftButton' and method 'onBackButtonClicked'");
    // castView checks that the found view is an ImageButton and fails otherwise, so the field and
    // the click target are the same view.
    target.leftButton = Utils.castView(view, R.id.left_button, "field 'leftButton'", ImageButton.class);
    leftButtonView = view;
    leftButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The tapped view is passed through, matching onBackButtonClicked's View parameter.
        target.onBackButtonClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.searchList = null;
    target.searchBox = null;
    target.leftButton = null;

    // Removing the listener drops the view's hold on target.
    leftButtonView.setOnClickListener(null);
    leftButtonView = null;
  }
}
