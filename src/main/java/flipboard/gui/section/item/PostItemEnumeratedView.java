/*
 * Shows a feed item as a numbered entry made of three text views: a post number, a title and an
 * excerpt. onFinishInflate looks up the three children, and bind fills them from the item and from
 * the number passed to setNumber, so setNumber has to come before bind. onMeasure picks an
 * orientation: horizontal on tablets, with the number to the left of the text, or vertical
 * otherwise, with the number above it. It stores the choice in the orientation field, which
 * onLayout then reads, so layout relies on a measure pass having run first. The action-related
 * interface methods do nothing.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PostItemEnumeratedView extends ViewGroup implements SectionItemView {
    /**
     * Pixel gap between the number, title and excerpt; on phones the same value is also used as
     * padding on all four sides.
     */
    private final int itemSpace;
    FLStaticTextView postNumberView;
    FLStaticTextView titleView;
    FLStaticTextView excerptView;

    private int orientation;
    private int number;

    FeedItem item;

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        // Only phones get this padding; other devices keep whatever padding the inflated
        // attributes gave.
        if (FlipboardManager.getInstance().isPhone()) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        excerptView = (FLStaticTextView) findViewById(R.id.excerpt);
        postNumberView = (FLStaticTextView) findViewById(R.id.post_number);
    }

    @Override
    public final void bind(Section section, final FeedItem item) {
        this.item = item;
        setTag(item);

        String title = SectionCoverHelper.pickTitle(item);
        titleView.setText(title);

        String excerpt = SectionCoverHelper.getSubtitle(item);
        excerptView.setText(excerpt);

        // Shows the number stored by setNumber, or 0 if setNumber was never called.
        postNumberView.setText(String.valueOf(number));
    }

    /**
     * Only stores the value; the label changes at the next bind, not now.
     */
    public void setNumber(int number) {
        this.number = number;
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
    public final View getActionView(int actionType) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionType, OnClickListener onClickListener) {

    }

    @Override
    public final boolean isActionActive(int top) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The view always takes the full size of both specs, whatever their mode.
        setMeasuredDimension(width, height);

        // The number is measured without limits, so its natural size decides how much room it
        // takes from the title and excerpt.
        postNumberView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        int widthRemaining = width - getPaddingLeft() - getPaddingRight();
        int heightRemaining = height - getPaddingTop() - getPaddingBottom();

        // Example: width 600 with no padding, number width 40 and itemSpace 10 leaves a text
        // column 550 wide on a tablet. On other devices the column keeps the full 600, and the
        // number's height comes off the height instead.
        if (FlipboardManager.getInstance().isTablet()) {
            orientation = Orientation.HORIZONTAL;
            widthRemaining -= postNumberView.getMeasuredWidth() + itemSpace;
        } else {
            orientation = Orientation.VERTICAL;
            heightRemaining -= postNumberView.getMeasuredHeight();
        }

        titleView.measure(MeasureSpec.makeMeasureSpec(widthRemaining, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightRemaining, MeasureSpec.AT_MOST));


        // The excerpt gets only the height left after the title and one itemSpace gap, so a tall
        // title shrinks the excerpt's limit.
        heightRemaining -= (titleView.getMeasuredHeight() + itemSpace);


        excerptView.measure(MeasureSpec.makeMeasureSpec(widthRemaining, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightRemaining, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + postNumberView.getMeasuredWidth();
        int bottom = top + postNumberView.getMeasuredHeight();

        postNumberView.layout(left, top, right, bottom);

        // Horizontal puts the text column itemSpace to the right of the number; vertical starts it
        // directly below the number with no gap.
        if (orientation == Orientation.HORIZONTAL) {
            left = right + itemSpace;
        } else {
            top = bottom;
        }

        right = left + titleView.getMeasuredWidth();
        bottom = top + titleView.getMeasuredHeight();

        titleView.layout(left, top, right, bottom);


        // The excerpt sits itemSpace below the title and shares the title's left edge.
        int topPadding = itemSpace;
        top = bottom + topPadding;
        bottom = top + excerptView.getMeasuredHeight();
        right = left + excerptView.getMeasuredWidth();

        excerptView.layout(left, top, right, bottom);
    }

    /**
     * Int constants for the layout choice; they are written in onMeasure and compared in onLayout.
     */
    static final class Orientation {
        public static final int HORIZONTAL = 1;
        public static final int VERTICAL = 2;
    }
}
