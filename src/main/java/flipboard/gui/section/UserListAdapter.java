/*
 * Renders the fragment's links list as rows in a RecyclerView, reading links, hasMore and the
 * follower figures directly from the UserListFragment that owns it. Each position maps to one of
 * three view types: a user row, a trailing loading row shown while more pages may come, or a
 * follower-count row for the marker link the fragment appends at the end of a followers list. User
 * rows bind title, description, avatar and follow button, and open the link when tapped. The
 * follower-count row builds its text from the fragment's counts and from whether the list belongs
 * to the current user.
 */
package flipboard.gui.section;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

final class UserListAdapter extends RecyclerView.Adapter {

    private UserListFragment fragment;
    /**
     * Usage key passed on to follow buttons and navigation; the fragment sets it once, when the
     * adapter is created.
     */
    String listKey;

    public UserListAdapter(UserListFragment fragment, String listKey) {
        this.fragment = fragment;
        this.listKey = listKey;
    }

    @Override
    public final int getItemCount() {
        // One extra row is reserved for the loading indicator while hasMore is true; e.g. 20 links
        // with hasMore give 21 rows, with the loading row at position 20.
        return fragment.links.size() + (fragment.hasMore ? 1 : 0);
    }

    private FeedSectionLink getLink(int position) {
        // Positions past the end of links, which can only be the loading row, give null.
        return position < fragment.links.size() ? fragment.links.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they change whenever the fragment inserts a link at the top.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a user row, 1 the loading row and 2 the follower-count row, matching
        // getItemViewType.
        switch (viewType) {
            case 0:
                return new UserRowViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row, parent, false));
            case 1:
                return new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));
            case 2:
                return new FollowerCountViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row_follower_count, parent, false));
            default:
                return null;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < fragment.links.size()) {
            // A link whose subhead is the "magazineFollowerCount" marker is the row the fragment
            // adds after the last followers page; every other link is a user row.
            return (!"magazineFollowerCount".equals(getLink(position).subhead)) ? 0 : 2;
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                FeedSectionLink link = getLink(position);
                UserRowViewHolder rowHolder = (UserRowViewHolder) holder;
                rowHolder.link = link;
                rowHolder.title.setText(link.title);
                rowHolder.title.setVerifiedType(link.verifiedType);
                ScreenUtil.setText(rowHolder.description, link.description);
                ImageManager.createBuilder(rowHolder.image.getContext()).placeholder(R.drawable.avatar_default).load(link.image).loadInto(rowHolder.image);
                // The follow button gets the current user's section for this link, so its state
                // reflects what that user already follows.
                rowHolder.followButton.setSection(FlipboardManager.getInstance().getCurrentUser().sectionForLink(link));
                rowHolder.followButton.setFrom(listKey);
                break;
            case 2:
                String followerCountString;
                // The wording depends on whether the list belongs to the signed-in user and on
                // whether exactly one other follower remains; otherFollowerCount is 0 until the
                // fragment's commentary fetch succeeds.
                if (fragment.userId.equals(FlipboardManager.getInstance().getCurrentUser().uid)) {
                    if (fragment.otherFollowerCount == 1) {
                        // own magazine, single follower
                        followerCountString = FlipboardManager.getInstance().appContext.getString(R.string.follower_list_magazine_my_followers_singular);
                    } else {
                        // own magazine, follower count
                        followerCountString = Formatter.format(FlipboardManager.getInstance().appContext.getString(R.string.follower_list_magazine_my_followers_plural_format), fragment.otherFollowerCount);
                    }
                } else {
                    // For someone else's magazine the user's full name is inserted, and the plural
                    // format also takes the count first.
                    if (fragment.otherFollowerCount == 1) {
                        // someone else's magazine, single follower
                        followerCountString = Formatter.format(FlipboardManager.getInstance().appContext.getString(R.string.follower_list_magazine_other_followers_singular_format), fragment.userFullName);
                    } else {
                        // someone else's magazine, follower count
                        followerCountString = Formatter.format(FlipboardManager.getInstance().appContext.getString(R.string.follower_list_magazine_other_followers_plural_format), fragment.otherFollowerCount, fragment.userFullName);
                    }
                }
                ((FollowerCountViewHolder) holder).headerLabel.setText(followerCountString);
                break;
        }
    }

    final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    class FollowerCountViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.follower_count)
        public FLTextView headerLabel;

        public FollowerCountViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class UserRowViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        UsernameTextView title;
        @BindView(R.id.description)
        TextView description;
        @BindView(R.id.avatar_image)
        ImageView image;
        @BindView(R.id.button_container)
        ViewGroup buttonContainer;
        @BindView(R.id.follow_button)
        FollowButton followButton;

        FeedSectionLink link;

        public UserRowViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Set right after binding so every row starts with the same button style, whatever the
            // layout declares.
            followButton.setInverted(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // link is null until the first bind, and the marker row must not navigate, so
                    // both cases are ignored.
                    if (link != null && !"magazineFollowerCount".equals(link.subhead)) {
                        Navigator.openSectionLink(itemView.getContext(), link, listKey);
                    }
                }
            });
        }
    }
}
