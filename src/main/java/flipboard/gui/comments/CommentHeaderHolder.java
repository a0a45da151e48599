/*
 * Fills the header row of a comment list with an item's author avatar, attribution line, caption
 * and a social-stats line. ButterKnife injects the views and strings in the constructor. bind and
 * bindItem then pass a FeedItem through the avatar, title, caption and stats binders, taking the
 * counts either from the item's own commentary or from a CommentaryResult entry. For Twitter items
 * the stats line also carries clickable retweet and like links, and the like link hands the action
 * to the LikeListener. refreshSocialStats rebuilds the stats line from the stored item on the UI
 * thread.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FeedTextUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;
import flipboard.util.TimeFormatter;

public class CommentHeaderHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.comments_header_user_avatar)
    FLMediaView avatarView;

    @BindView(R.id.comments_header_badge)
    AttributionBadgeView badgeView;

    @BindView(R.id.comments_header_description)
    TextView title;

    @BindView(R.id.comments_header_caption)
    TextView caption;

    @BindView(R.id.comments_header_social_stats)
    FLTextView socialStats;

    @BindString(R.string.attribution_inline_activity_separator)
    String separator;

    @BindString(R.string.item_was_liked_state)
    String likedButtonString;

    @BindString(R.string.like_button)
    String likeButtonString;

    @BindString(R.string.social_button_retweet)
    String retweetButtonString;

    private LikeListener likeListener;
    private FlipboardActivity activity;
    private FeedItem item;
    private Section section;
    /**
     * Set from item.isLiked() in bind and flipped by the like link; the like link's label is
     * chosen from item.isLiked(), not from this flag.
     */
    private boolean liked;

    public CommentHeaderHolder(LikeListener likeListener, View itemView) {
        super(itemView);
        this.likeListener = likeListener;
        ButterKnife.bind(this, itemView);
        // The view's context must lead to a FlipboardActivity, since the avatar, title and stats
        // binders all use it.
        activity = (FlipboardActivity) ScreenUtil.findActivity(itemView.getContext());
    }

    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        this.liked = item.isLiked();

        bindAvatar(item);
        bindTitle(item);
        bindCaption(item);
        bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);

        // The tweet badge is shown only for Twitter items and hidden for every other service.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike bind, this leaves section, liked and the badge as they were, so the retweet link
     * keeps using the section from the last bind call.
     */
    public void bindItem(CommentaryResult.Item commentItem) {
        this.item = commentItem.item;
        bindAvatar(item);
        bindTitle(item);
        bindCaption(item);
        bindSocialStats(item, commentItem.likeCount, commentItem.shareCount, commentItem.commentCount);
    }

    private void bindAvatar(FeedItem item) {
        // The avatar drawn from the display name at size 40 is used on its own when there is no
        // image URL, and as the placeholder while the image loads.
        Drawable imagePlaceholder = SectionCoverHelper.getAvatarDrawable(activity, item.getAuthorDisplayName(), 40);
        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestAvailableUrl() != null) {
            ImageManager.ImageRequestBuilder builder = ImageManager.createBuilder(activity);
            builder.load(item.getAuthorImage().getSmallestAvailableUrl())
                    .transform()
                    .placeholder(imagePlaceholder).loadIntoMediaView(avatarView);
        } else {
            avatarView.setDrawable(imagePlaceholder);
        }
    }

    private void bindTitle(FeedItem item) {
        title.setText(SectionCoverHelper.getSocialAttribution(activity, item));
        // Without a link movement method, clickable spans in the attribution text would not
        // respond to taps.
        title.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCaption(FeedItem item) {
        // The caption is hidden for a null item or empty text.
        if (item == null || TextUtils.isEmpty(item.getText())) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
            caption.setText(FeedTextUtil.linkifyText(item.getText(), item.getSectionLinks(), null, null, "socialCard"));
        }
    }

    void bindSocialStats(FeedItem item, int likeCount, int shareCount, int commentCount) {
        // A null item hides the whole stats line.
        if (item == null) {
            socialStats.setVisibility(View.GONE);
            return;
        }
        socialStats.setVisibility(View.VISIBLE);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The creation time is in seconds, so it is scaled to milliseconds; a zero or negative
        // value leaves the time out.
        if (item.getDateCreated() > 0) {
            ssb.append(TimeFormatter.formatElapsed(this.itemView.getContext(), item.getDateCreated() * 1000L, true));
        }
        // Each count is preceded by the separator, so with no time the line begins with a
        // separator; zero counts are skipped.
        if (likeCount > 0) {
            ssb.append(separator);
            ssb.append(SectionCoverHelper.getCountLabel(activity.getResources(), likeCount,
                    R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format));
        }
        if (shareCount > 0) {
            ssb.append(separator);
            ssb.append(SectionCoverHelper.getCountLabel(activity.getResources(), shareCount,
                    R.string.reflip_single_inline_format, R.string.reflips_multiple_inline_format));
        }
        if (commentCount > 0) {
            ssb.append(separator);
            ssb.append(SectionCoverHelper.getCountLabel(activity.getResources(), commentCount,
                    R.string.comment_single_inline_format, R.string.comments_multiple_inline_format));
        }

        // Only Twitter items get the retweet and like actions after the counts.
        if ("twitter".equals(item.getService())) {

            ssb.append(separator);
            SpannableString ss = new SpannableString(retweetButtonString);
            // The span covers the whole label and draws it black without an underline; the tap
            // shares the item in the section from the last bind.
            ss.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    SocialActions.shareWithLogin(((FlipboardActivity) widget.getContext()), section, item, "social_card");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            }, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(ss);

            ssb.append(separator);
            SpannableString ss2 = new SpannableString(item.isLiked() ? likedButtonString : likeButtonString);
            ss2.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The stats line is not rebuilt here, so the label changes only when the row
                    // is bound again or refreshSocialStats runs.
                    liked = !liked;
                    likeListener.onLikeClicked(activity);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            }, 0, ss2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(ss2);
        }

        socialStats.setText(ssb);
    }

    public void refreshSocialStats() {
        // Posted to the UI thread because it changes views; the stored item and its commentary
        // must be non-null when it runs, since they are read before bindSocialStats checks for
        // null.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
            }
        });
    }

    public interface LikeListener {
        void onLikeClicked(FlipboardActivity activity);
    }
}
