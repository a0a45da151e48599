/*
 * Shows the avatars of friends who shared, with a count line below them; tapping an avatar opens
 * that author's section link. setItems rebuilds the avatar children. It keeps only status items
 * that have a valid author image and an author section link, up to a cap derived from the screen
 * width. onMeasure hides the avatars that do not fit the width it is given. onLayout places the
 * avatars left to right and puts the summary at the bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindDimen;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a row of author avatars above a summary line with the number of sharing friends.
 * Avatars that don't fit into the available width are hidden.
 */
public class FacePileView extends MarginViewGroup {

    /**
     * Created and added once in the constructor; it stays as a child across every setItems call.
     */
    private FLStaticTextView summaryTextView;

    @BindDimen(R.dimen.author_icon_size)
    int avatarIconSize;

    @BindDimen(R.dimen.item_space)
    int avatarGapWidth;

    private int maxAvatarCount;
    private List<ImageView> avatarViews;

    public FacePileView(Context context) {
        super(context);

        Context viewContext = getContext();
        summaryTextView = new FLStaticTextView(viewContext);
        summaryTextView.setTextColor(ContextCompat.getColor(viewContext, R.color.grey_text_attribution));
        summaryTextView.setTextSizeDp(TypedValue.COMPLEX_UNIT_DIP, 13);

        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = getResources().getDimensionPixelOffset(R.dimen.item_space_very_small);
        addView(summaryTextView, mp);

        // The dimensions must be bound before the cap is computed, since the cap divides by their
        // sum. For example, a 1080px screen with a 40px icon and an 8px gap gives 22.
        ButterKnife.bind(this);
        maxAvatarCount = ScreenUtil.getScreenWidth() / (avatarIconSize + avatarGapWidth);
        avatarViews = new ArrayList<>(maxAvatarCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int requiredWidth = 0;
        int requiredHeight = 0;

        // With zero width the avatars are skipped entirely: they keep their earlier visibility and
        // add nothing to the required size.
        if (availableWidth > 0) {
            // For example, 300px available with a 40px icon and an 8px gap lets the first 6
            // avatars show.
            int maxVisibleAvatars = availableWidth / (avatarIconSize + avatarGapWidth);
            int avatarCount = avatarViews.size();
            for (int i = 0; i < avatarCount; i++) {
                View avatarView = avatarViews.get(i);
                if (i < maxVisibleAvatars) {
                    avatarView.setVisibility(View.VISIBLE);
                    measureChildNoPadding(avatarView, widthMeasureSpec, heightMeasureSpec);
                    requiredWidth += getOuterWidth(avatarView);
                    requiredHeight = Math.max(requiredHeight, getOuterHeight(avatarView));
                } else {
                    avatarView.setVisibility(View.GONE);
                }
            }
        }

        measureChildNoPadding(summaryTextView, widthMeasureSpec, heightMeasureSpec);

        // The width is the wider of the avatar row and the summary; the height stacks the two.
        int finalWidth = Math.max(requiredWidth, getOuterWidth(summaryTextView));

        int finalHeight = requiredHeight + getOuterHeight(summaryTextView);

        setMeasuredDimension(finalWidth, finalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int height = b - t - getPaddingBottom();

        Iterator<ImageView> iterator = avatarViews.iterator();
        while (iterator.hasNext()) {
            // The returned advance is added to left, so each avatar starts where the previous one
            // ended.
            left += layoutLeftToRight(iterator.next(), left, top, height, Gravity.TOP);
        }

        // The summary starts again at the left padding and is placed with bottom gravity inside
        // the same height.
        layoutLeftToRight(summaryTextView, getPaddingLeft(), top, height, Gravity.BOTTOM);
    }

    public void setItems(final List<FeedItem> items) {
        // Old avatars are removed from the layout before the list is cleared, so none are left
        // orphaned as children.
        for (View v : avatarViews) {
            removeView(v);
        }

        avatarViews.clear();

        // The loop stops at the end of items or once maxAvatarCount avatars exist, whichever comes
        // first.
        for (int i = 0, count = items.size(); i < count && avatarViews.size() < maxAvatarCount; i++) {
            FeedItem item = items.get(i);
            // Only status items with an author image holding a valid URL can give an avatar.
            if (!item.isStatus()) {
                continue;
            }
            if (item.getAuthorImage() == null || !item.getAuthorImage().hasValidUrl()) {
                continue;
            }

            final FeedSectionLink authorLink = item.getAuthorSectionLink();
            if (authorLink != null) {
                ImageView avatarView = new ImageView(getContext());
                ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(avatarIconSize, avatarIconSize);
                // Only avatars after the first get the gap, so n avatars span n*size+(n-1)*gap.
                if (avatarViews.size() > 0) {
                    mp.leftMargin = avatarGapWidth;
                }

                ImageManager.createBuilder(getContext()).placeholder(R.drawable.avatar_default).load(item.getAuthorImage()).loadInto(avatarView);
                addView(avatarView, mp);
                avatarViews.add(avatarView);

                avatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.openSectionLink(getContext(), authorLink, "layout");
                    }
                });
            }
        }

        // The count is the number of avatars added, not of items passed. For example, 30
        // qualifying friends with a cap of 22 show 22.
        summaryTextView.setText(Formatter.format(getResources().getString(R.string.shared_by_n_of_your_friends), avatarViews.size()));
    }

    public void setInverted(boolean inverted) {
        // Only the summary text is recoloured; the avatars are left unchanged.
        summaryTextView.setTextColor(inverted ?
                ContextCompat.getColor(getContext(), R.color.white) :
                ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
    }
}
