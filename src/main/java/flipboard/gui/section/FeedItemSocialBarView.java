/*
 * Base view for a row of social actions (like, comment, share) under a feed item, with a caption,
 * icon and media view supplied by subclasses. It listens for commentary changes on the original of
 * the attached item, posts each change through FlipboardManager, then updates button counts and
 * re-applies button styling. bindSocialState keeps the last applied liked, like-presence and
 * highlight values so it restyles buttons only when one of them changes. layoutRow and
 * measureExactly are layout helpers that subclasses call from their measure and layout passes.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

public abstract class FeedItemSocialBarView extends ViewGroup implements AttributionItem, FeedItem.CommentaryChangedObserver {
    protected FlipboardActivity activity;
    /**
     * Item whose original receives this view as a commentary observer while the view is attached
     * to a window.
     */
    protected FeedItem attachedItem;
    /**
     * Item whose liked state and like count drive bindSocialState; when null, binding does
     * nothing.
     */
    protected FeedItem boundItem;
    protected FLTextView captionView;
    protected AttributionButtonWithText commentButton;
    /**
     * False until the first bind, so the first bind always styles every button.
     */
    protected boolean hasBoundState;
    protected boolean highlighted;
    protected ImageView iconView;
    protected final int itemSpacing;
    protected AttributionButtonWithText likeButton;
    protected boolean lastHadLikes;
    protected boolean lastHighlighted;
    protected FLMediaView mediaView;
    protected boolean liked;
    protected final int serviceIconMargin;
    protected Section section;
    protected AttributionButtonWithText shareButton;

    public FeedItemSocialBarView(Context context) {
        super(context);

        // Both dimensions are read once here; serviceIconMargin is the horizontal gap layoutRow
        // leaves after each visible view.
        this.itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        this.serviceIconMargin = getResources().getDimensionPixelSize(R.dimen.service_icon_margin_right);
    }

    public FeedItemSocialBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        this.serviceIconMargin = getResources().getDimensionPixelSize(R.dimen.service_icon_margin_right);
    }

    protected List<View> extraViews;

    // Lays out the visible views in a row, vertically centered; returns the row height.
    protected final int layoutRow(int left, int top, List<View> views) {
        int height = 0;
        for (View v : views) {
            height = Math.max(height, v.getMeasuredHeight());
        }
        int x = left;
        for (View v : views) {
            if (v.getVisibility() != GONE) {
                int childTop = top + height / 2 - v.getMeasuredHeight() / 2;
                v.layout(x, childTop, x + v.getMeasuredWidth(), childTop + v.getMeasuredHeight());
                x += v.getMeasuredWidth() + this.serviceIconMargin;
            }

        }
        return height;
    }

    /**
     * Uses the layout params' width and height as exact sizes, so both must hold concrete pixel
     * values rather than wrap or match constants.
     */
    protected static void measureExactly(View v) {
        LayoutParams lp = v.getLayoutParams();
        v.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
    }

    /**
     * With no bound item this returns without changes. A null social service name falls back to
     * the "flipboard" config. The like button is restyled on the first bind or when liked state,
     * like presence or highlight changes. Comment button, share button and caption colour are
     * restyled only on the first bind or a highlight change.
     */
    protected void bindSocialState() {
        if (this.boundItem != null) {
            boolean hasLikes;
            if (this.boundItem.getCommentary().likeCount > 0) {
                hasLikes = true;
            } else {
                hasLikes = false;
            }
            String socialService = this.boundItem.socialServiceName();
            if (socialService == null) {
                socialService = "flipboard";
            }
            ConfigService serviceConfig = FlipboardManager.getInstance().getConfigService(socialService);

            if (!this.hasBoundState || this.boundItem.isLiked() != this.liked || this.lastHadLikes != hasLikes || this.lastHighlighted != this.highlighted) {
                this.liked = this.boundItem.isLiked();
                if (this.likeButton != null) {
                    this.likeButton.applyAttribution(serviceConfig, AttributionButtonWithText.IconStyle.styleSecond, this.liked, this.highlighted);
                }
                this.lastHadLikes = hasLikes;
            }

            if (!this.hasBoundState || this.lastHighlighted != this.highlighted) {
                if (this.commentButton != null) {
                    this.commentButton.applyAttribution(serviceConfig, AttributionButtonWithText.IconStyle.styleFirst, false, this.highlighted);
                }
                if (this.shareButton != null) {
                    this.shareButton.applyAttribution(serviceConfig, AttributionButtonWithText.IconStyle.styleThird, false, this.highlighted);
                }
                // Unlike the buttons, captionView has no null check and must be set before a bind.
                this.captionView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), this.highlighted ? R.color.white : R.color.true_black));
            }
            // The last-seen values are saved only after the comparisons above, so the next call
            // compares against this bind.
            this.hasBoundState = true;
            this.lastHighlighted = this.highlighted;
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem feedItem) {
        // The callback does not touch views directly; the count update is queued through
        // FlipboardManager.post.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public final void run() {
                FeedItemSocialBarView.this.setCommentaryCounts(feedItem.getCommentary());
            }
        });
    }

    /**
     * A null commentary leaves the counts unchanged, but the social state is still rebound.
     */
    protected void setCommentaryCounts(CommentaryResult.Item commentary) {
        if (commentary != null) {
            if (this.commentButton != null) {
                this.commentButton.setNumber(commentary.commentCount);
            }
            if (this.likeButton != null) {
                this.likeButton.setNumber(commentary.likeCount);
            }
            if (this.shareButton != null) {
                this.shareButton.setNumber(commentary.shareCount);
            }
        }
        bindSocialState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.attachedItem != null) {
            // The observer is registered on the original of the primary item, so changes to that
            // original reach this view.
            this.attachedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.attachedItem != null) {
            // Repeats the same lookup as registration so the same item's observer list loses this
            // view.
            this.attachedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
