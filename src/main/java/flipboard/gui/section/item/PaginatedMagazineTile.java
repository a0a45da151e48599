/*
 * Draws one carousel tile: a bordered card holding a title, a byline and an optional sponsored
 * label, with an optional description and follow button beneath it. The card's size must be set
 * through setItemSize before measuring. setItem fills the texts and follow state, and
 * setPageOffset fades the lower views as the absolute page offset grows. onLayout centers the card
 * vertically together with room for three description lines and the follow check.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PaginatedMagazineTile extends MarginViewGroup implements CarouselView.CarouselItem {
    /**
     * Padding from the item_space dimension, used as the inset of text inside the card on each
     * side.
     */
    private int horizontalPadding;
    /**
     * Intrinsic height of the follow check drawable; onLayout reserves it below the content when a
     * follow button exists.
     */
    private int checkHeight;
    @BindView(R.id.white_border)
    public View whiteBorderView;
    @BindView(R.id.title)
    public FLTextView titleView;
    @BindView(R.id.promoted_label)
    public FLTextView promotedLabelView;
    @BindView(R.id.sub_title)
    public FLTextView subTitleView;
    @BindView(R.id.description)
    public FLTextView descriptionView;
    @BindView(R.id.follow_button)
    public FollowButton followButtonView;

    /**
     * Card size from setItemSize; both stay 0 until it is called, so the card would measure at
     * zero size.
     */
    private int measuredWidth;
    private int measuredHeight;

    public PaginatedMagazineTile(Context context) {
        super(context);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        horizontalPadding = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        checkHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_check, null).getIntrinsicHeight();
    }

    @Override
    public final void setItemSize(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    @Override
    public final void setPageOffset(float offset) {
        // Opacity falls linearly with the offset: offset 0 gives 1 for the button and 0.75 for the
        // description, and offset 0.5 gives 0.5 and 0.25.
        float opacity = 1.0f - Math.abs(offset);
        // The description, follow button and promoted label are optional bindings and are null
        // when the inflated layout lacks them.
        if (descriptionView != null) {
            descriptionView.setAlpha(opacity - 0.25f);
        }
        if (followButtonView != null) {
            followButtonView.setAlpha(opacity);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure white border
        int width = measuredWidth;
        int height = measuredHeight;
        // The card always takes exactly the size from setItemSize, whatever the parent's spec
        // says.
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        whiteBorderView.measure(widthSpec, heightSpec);
        // measure title and subtitle
        int innerWidth = width - horizontalPadding * 2;
        // Text inside the card may be at most the card width less padding on both sides; for
        // example, a 300 px card with 16 px padding allows 268 px.
        widthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST);
        heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleView.measure(widthSpec, heightSpec);
        if (promotedLabelView != null && promotedLabelView.getVisibility() != View.GONE) {
            widthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            promotedLabelView.measure(widthSpec, heightSpec);
        }
        // The subtitle reuses the last widthSpec and heightSpec. On either branch these are innerWidth AT_MOST and
        // UNSPECIFIED.
        subTitleView.measure(widthSpec, heightSpec);
        // The description view should be which-ever is left at the bottom after measuring the above
        int descriptionHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - height;
        // The height left after padding and the card is reduced further by the follow button's
        // natural height, and the description is capped to what remains.
        if (followButtonView != null) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            followButtonView.measure(widthSpec, heightSpec);
            descriptionHeight -= followButtonView.getMeasuredHeight();
        }
        if (descriptionView != null) {
            // The width cap is the card width plus padding on each side, so the description may be
            // wider than the card.
            widthSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding * 2, MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(descriptionHeight, MeasureSpec.AT_MOST);
            descriptionView.measure(widthSpec, heightSpec);
        }
        // The tile reports the sizes the parent specs carry, whatever their mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int xPosition = getPaddingLeft();
        int containerWidth = right - left - getPaddingRight();
        int yPosition = getPaddingTop();
        int yPositionBottom = bottom - top - getPaddingBottom();

        // Vertical space left over around the content
        int availableHeight = yPositionBottom - yPosition;
        // availableHeight ends as the spare height after the card's outer height, the follow
        // check, and three description lines with their margins. Half of it goes above the card,
        // centering that block. For example, 800 px of inner height, a 400 px card, a 40 px check
        // and 20 px of margins plus 3 x 30 px lines leave 250, so the card starts 125 px below the
        // top padding.
        availableHeight -= getOuterHeight(whiteBorderView);
        if (followButtonView != null) {
            availableHeight -= checkHeight;
        }
        if (descriptionView != null) {
            MarginLayoutParams params = (MarginLayoutParams) descriptionView.getLayoutParams();
            availableHeight -= params.topMargin + (descriptionView.getLineHeight() * 3) + params.bottomMargin;
        }
        // Layout the white border
        int yPositionTop = yPosition + availableHeight / 2;
        int yPositionBelowBorder = yPositionTop + layoutTopToBottom(whiteBorderView, yPositionTop, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        // Layout the title and subtitle views inside the white border
        int yPositionTopText = yPositionTop + horizontalPadding;
        // The title starts one padding below the card's top edge and the subtitle directly under
        // it, both centered horizontally.
        yPositionTopText += layoutTopToBottom(titleView, yPositionTopText, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        layoutTopToBottom(subTitleView, yPositionTopText, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);

        // Layout the Sponsored/Promoted label.
        if (promotedLabelView != null && promotedLabelView.getVisibility() != View.GONE) {
            // The label is laid out bottom-up, ending one padding above the card's bottom edge, so
            // it sits inside the card.
            yPositionTopText = yPositionTop + whiteBorderView.getMeasuredHeight() - horizontalPadding;
            layoutBottomToTop(promotedLabelView, yPositionTopText, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        }
        // Layout the description text below the white border
        yPositionBottom = yPositionBelowBorder + layoutTopToBottom(descriptionView, yPositionBelowBorder, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        // The follow button goes directly below the description, using the height the helper
        // returned for it.
        layoutTopToBottom(followButtonView, yPositionBottom, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
    }

    public void setItem(FeedItem item) {
        String subtitle;
        titleView.setText(item.getTitle());
        // A missing or empty author name gives an empty byline rather than a formatted one with no
        // name.
        if (item.getAuthorDisplayName() == null || item.getAuthorDisplayName().isEmpty()) {
            subtitle = "";
        } else {
            subtitle = String.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName());
        }
        subTitleView.setText(subtitle);

        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }

        if (followButtonView != null) {
            // The follow button is tied to the section the current user resolves for this item's
            // link, drawn inverted and centered, and its follows are attributed to "pagebox".
            followButtonView.setSection(FlipboardManager.getInstance().getCurrentUser().sectionForLink(ConversionHelper.INSTANCE.feedItemToFeedSectionLink(item)));
            followButtonView.setInverted(true);
            followButtonView.centerFollowingButton();
            followButtonView.setFrom("pagebox");
        }

        if (promotedLabelView != null) {
            // Sponsored items show the reason text when present, else the generic sponsored
            // string. Other items hide the label, which also drops it from measuring and layout.
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    promotedLabelView.setText(item.getReason().getText());
                } else {
                    promotedLabelView.setText(getResources().getString(R.string.sponsored_title));
                }
                promotedLabelView.setVisibility(View.VISIBLE);
            } else {
                promotedLabelView.setVisibility(View.GONE);
            }
        }
    }
}
