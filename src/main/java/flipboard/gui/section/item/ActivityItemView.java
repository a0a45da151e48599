/*
 * Shows one activity entry (a comment, a like, or a plain title) as a header row above an embedded
 * child item view, which renders the item this one refers to. bind picks the header elements from
 * the item's plain text and like subtype, sets hide flags on the referred item, then binds the
 * child. onMeasure sizes the header row and gives the child the height left over, and onLayout
 * stacks the header, a divider and the child. setChildView must be called before measuring,
 * binding or setting a click listener, because all of these use childView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;

public class ActivityItemView extends MarginViewGroup implements SectionItemView {
    @BindView(R.id.activity_item_avatar) ImageView avatarImageView;
    @BindView(R.id.activity_item_icon) ImageView iconImageView;
    @BindView(R.id.activity_item_title) FLTextView titleTextView;
    @BindView(R.id.activity_item_comment) FLTextView commentTextView;
    @BindView(R.id.activity_item_divider_bottom) View bottomDividerView;

    @BindDimen(R.dimen.item_space) int itemSpace;
    @BindDimen(R.dimen.item_space_small) int itemSpaceSmall;

    /**
     * Embedded view for the referred item, set by setChildView and also added as a child view;
     * action lookups and click listeners are forwarded to it.
     */
    SectionItemView childView;
    FeedItem item;

    public ActivityItemView(Context context) {
        super(context);
    }

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The avatar is measured first so its outer width can be reserved as used width when
        // measuring the text column.
        measureChildNoPadding(avatarImageView, widthMeasureSpec, heightMeasureSpec);
        int avatarSpace = getOuterWidth(avatarImageView);

        measureChildWithMargins(titleTextView, widthMeasureSpec, avatarSpace, heightMeasureSpec, 0);
        measureChildWithMargins(commentTextView, widthMeasureSpec, avatarSpace, heightMeasureSpec, 0);
        // When the icon is shown the text is measured twice: the first pass, with only the avatar
        // reserved, gives the text height that sets the icon's square size, and the second pass
        // reserves the icon's width too. For example, with title 40 and comment 20 the icon is
        // measured at exactly 60 by 60.
        if (iconImageView.getVisibility() != View.GONE) {
            int iconSpec = MeasureSpec.makeMeasureSpec(titleTextView.getMeasuredHeight() + commentTextView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            iconImageView.measure(iconSpec, iconSpec);
            int iconSpace = avatarSpace + getOuterWidth(iconImageView);
            measureChildWithMargins(titleTextView, widthMeasureSpec, iconSpace, heightMeasureSpec, 0);
            measureChildWithMargins(commentTextView, widthMeasureSpec, iconSpace, heightMeasureSpec, 0);
        }

        measureChildNoPadding(bottomDividerView, widthMeasureSpec, heightMeasureSpec);

        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int textHeight = getOuterHeight(titleTextView) + getOuterHeight(commentTextView);
        // Height used above the child: padding, the taller of the avatar and the text column, and
        // the divider. For example, padding 8 and 8, avatar 48, text 60 and divider 1 give 8 + 60
        // + 1 + 8 = 77. The child is measured with this much height already used.
        int childTop = getPaddingTop() + Math.max(getOuterHeight(avatarImageView), textHeight) + getOuterHeight(bottomDividerView) + getPaddingBottom();

        measureChildWithMargins(childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, childTop);
        // The view takes the full width and height of the specs, whatever its content measures.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        // The avatar is centred vertically within its own outer height, starting at the top
        // padding.
        int bottom = top + getOuterHeight(avatarImageView);

        left += layoutLeftToRight(avatarImageView, left, top, bottom, Gravity.CENTER_VERTICAL);

        // The icon is centred against the height of the text column, and the text starts to the
        // right of the avatar and icon.
        left += layoutLeftToRight(iconImageView, left, top, top + getOuterHeight(titleTextView) + getOuterHeight(commentTextView), Gravity.CENTER_VERTICAL);

        top += layoutTopToBottom(titleTextView, top, left, right, Gravity.START);
        top += layoutTopToBottom(commentTextView, top, left, right, Gravity.START);
        // The divider and the child start again at the left padding, so they span the full width
        // rather than being indented like the text.
        top += layoutTopToBottom(bottomDividerView, top, getPaddingLeft(), right, Gravity.START);
        layoutTopToBottom(childView.getView(), top, getPaddingLeft(), right, Gravity.CENTER_HORIZONTAL);
    }

    public void setChildView(SectionItemView childView) {
        this.childView = childView;
        addView(childView.getView());
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        // True only when a comment is shown; the header then shows the author's avatar, and the
        // child is told to hide its own avatar.
        boolean hideChildAvatar;
        this.item = item;
        String comment = item.getPlainText();
        // Comment case: the header shows the avatar, no icon, the author's name as title, and the
        // comment text below it.
        if (!TextUtils.isEmpty(comment)) {
            hideChildAvatar = true;
            setAvatar(true, item.getAuthorImage());
            setIcon(null);

            titleTextView.setText(item.getAuthorDisplayName());
            commentTextView.setText(comment);
            commentTextView.setVisibility(View.VISIBLE);
        } else {
            hideChildAvatar = false;
            // Like case: there is no avatar, a filled like icon appears, and the author's name is
            // the title. In any other case the item's own title is shown with no avatar or icon.
            if (item.isLikeSubtype()) {
                setAvatar(false, null);
                setIcon(ResourcesCompat.getDrawable(FlipboardManager.getInstance().getResources(), R.drawable.ic_like_tall_filled, null));
                titleTextView.setText(item.getAuthorDisplayName());
            } else {
                setAvatar(false, null);
                setIcon(null);
                titleTextView.setText(item.getTitle());
            }

            commentTextView.setVisibility(View.GONE);
        }

        // The referred item is told to hide its attribution caption whenever the comment line is
        // visible.
        if (item.getRefersTo() != null) {
            item.getRefersTo().setHideCaptionInAttribution(commentTextView.getVisibility() != View.GONE);
            item.getRefersTo().setHideAvatar(hideChildAvatar);
        }
        childView.bind(section, item.getRefersTo());
    }

    /**
     * When visible, the avatar loads from the image with the default avatar as placeholder. If
     * there is no image or its URL is not valid, the default is shown directly.
     */
    private void setAvatar(boolean avatarVisible, Image image) {
        if (avatarVisible) {
            if (image != null && image.hasValidUrl()) {
                ImageManager.createBuilder(getContext()).transform().placeholder(R.drawable.avatar_default).load(image).loadInto(avatarImageView);
            } else {
                avatarImageView.setImageResource(R.drawable.avatar_default);
            }
            avatarImageView.setVisibility(View.VISIBLE);
        } else {
            avatarImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The text's left margin depends on the icon: the small spacing next to an icon, the normal
     * spacing otherwise. A null drawable also hides the icon.
     */
    private void setIcon(Drawable iconDrawable) {
        MarginLayoutParams titleParams = (MarginLayoutParams) titleTextView.getLayoutParams();
        MarginLayoutParams commentParams = (MarginLayoutParams) commentTextView.getLayoutParams();
        if (iconDrawable == null) {
            titleParams.leftMargin = itemSpace;
            commentParams.leftMargin = itemSpace;
            iconImageView.setVisibility(View.GONE);
        } else {
            titleParams.leftMargin = itemSpaceSmall;
            commentParams.leftMargin = itemSpaceSmall;
            iconImageView.setVisibility(View.VISIBLE);
        }
        iconImageView.setImageDrawable(iconDrawable);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int type) {
        return childView.getActionView(type);
    }

    @Override
    public final void setActionClickListener(int type, OnClickListener listener) {
        childView.setActionClickListener(type, listener);
    }

    /**
     * Fixed to false here; it is not forwarded to the child, unlike getActionView.
     */
    @Override
    public final boolean isActionActive(int type) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    /**
     * The same listener is set on the child so that taps on the embedded item reach it too.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        childView.getView().setOnClickListener(l);
    }
}
