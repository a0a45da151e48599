/*
 * Connects a contributor row holder to the views of its inflated row layout and releases them
 * later. The constructor looks up the name, username, avatar and follow-button views by id and
 * stores them in the holder's fields. unbind clears those fields and the stored target. It works
 * only once, since a second call finds no target and throws.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FollowButton;

public class MagazineContributorsFragment$ContributorsAdapter$ContributorRow_ViewBinding implements Unbinder {
    private MagazineContributorsFragment.ContributorsAdapter.ContributorRow target;

    public MagazineContributorsFragment$ContributorsAdapter$ContributorRow_ViewBinding(MagazineContributorsFragment.ContributorsAdapter.ContributorRow target, View source) {
        this.target = target;

        // Each lookup fails at once if the id is missing or the view has another type, so a layout
        // mismatch shows up when the row is built rather than on first use.
        target.fullNameTextView = Utils.findRequiredViewAsType(source, R.id.toptext, "field 'fullNameTextView'", FLTextView2.class);
        target.usernameTextView = Utils.findRequiredViewAsType(source, R.id.bottomtext, "field 'usernameTextView'", FLTextView2.class);
        target.avatarIconView = Utils.findRequiredViewAsType(source, R.id.listview_icon, "field 'avatarIconView'", FLMediaView.class);
        target.followButton = Utils.findRequiredViewAsType(source, R.id.follow_button, "field 'followButton'", FollowButton.class);
    }

    @Override
    public void unbind() {
        MagazineContributorsFragment.ContributorsAdapter.ContributorRow target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.fullNameTextView = null;
        target.usernameTextView = null;
        target.avatarIconView = null;
        target.followButton = null;
    }
}
