/*
 * Fills the list, refresh layout, empty view and find-friends button fields of
 * SharedWithYouFragment from its inflated layout and sends button clicks to open; ButterKnife.bind
 * in onCreateView locates this class by name.
 */
package flipboard.gui.notifications;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;

public class SharedWithYouFragment_ViewBinding implements Unbinder {
    private SharedWithYouFragment target;

    private View sourceView;

    public SharedWithYouFragment_ViewBinding(final SharedWithYouFragment target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.notifications_list, "field 'listView'", ListView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
        // Each lookup throws if the id is missing from the layout, so the layout must keep all
        // four ids used by the fragment's @BindView fields.
        sourceView = Utils.findRequiredView(source, R.id.find_friends_button, "field 'findFriendsButton' and method 'open'");
        target.findFriendsButton = Utils.castView(sourceView, R.id.find_friends_button, "field 'findFriendsButton'", Button.class);
        // Wraps the click so repeated taps before the first is handled reach open only once.
        sourceView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.open(view);
            }
        });
    }

    @Override
    public void unbind() {
        SharedWithYouFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference first makes any later unbind call fail fast.
        this.target = null;

        target.listView = null;
        target.swipeRefreshLayout = null;
        target.emptyView = null;
        target.findFriendsButton = null;
    }
}
