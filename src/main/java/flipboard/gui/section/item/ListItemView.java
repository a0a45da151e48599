/*
 * Stacks one row per referring item of a feed item, one on top of the other, and fits them into
 * the height it is given. bind inflates a ListItemRow for each referring item that has text and
 * adds it as a child. onMeasure measures the rows and, when they overflow, lowers the excerpt line
 * limit of the tallest rows until they fit. It then stores any leftover height as the spacing
 * field, which onLayout reads when placing the rows. The click listener is remembered so that rows
 * added after setOnClickListener get it too.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.AttributionTextBuilder;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;
import flipboard.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListItemView extends ViewGroup implements SectionItemView {
    /**
     * Extra vertical gap set in onMeasure and read by onLayout, which adds it above the first row
     * and after every row. It keeps its earlier value (initially 0) whenever the leftover height
     * is not greater than the mini spacing.
     */
    int spacing;
    /**
     * Remembered so that rows created by a later bind get the same listener as rows that already
     * exist.
     */
    private View.OnClickListener clickListener;

    /**
     * Rows expose no action views, so these interface methods return null or false and ignore
     * listeners.
     */
    @Override
    public final View getActionView(int index) {
        return null;
    }

    @Override
    public final void setActionClickListener(int index, View.OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int index) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        List<FeedItem> items = item.getReferredByItems();
        for (FeedItem status : items) {
            ListItemRow row = (ListItemRow) View.inflate(getContext(), R.layout.item_listitem_tablet, null);
            if (this.clickListener != null) {
                row.setOnClickListener(this.clickListener);
            }
            // The row shows the original item behind the status, and the text checks below apply
            // to that original.
            FeedItem original = status.findOriginal();
            // A row is skipped, with a warning naming the status id and section, only when both
            // the plain text and the stripped excerpt are null or empty.
            if (original.getPlainText() == null || original.getPlainText().length() <= 0) {
                if (original.getStrippedExcerptText() == null || original.getStrippedExcerptText().length() <= 0) {
                    FlipLog.MAIN.warn("Got invalid status item from server: %s in feed %s", status.getId(), section.tocSection.getRemoteid());
                    continue;
                }
            }
            row.setItem(original);
            addView(row);
        }
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int smallSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int availWidth = widthSize - getPaddingLeft() - getPaddingRight();
        int availHeight = heightSize - getPaddingTop() - getPaddingBottom();
        // Each row may be at most twice the full height divided by the row count. For example, a
        // height of 600 with 4 rows gives 300. Math.max avoids dividing by zero when there are no
        // children.
        int maxChildHeight = 2 * heightSize / Math.max(1, getChildCount());
        int totalRowsHeight = 0;
        List<ListItemRow> rows = new ArrayList<ListItemRow>();
        for (int i = 0; i < getChildCount(); i++) {
            ListItemRow child = (ListItemRow) getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.AT_MOST));
            totalRowsHeight += child.getMeasuredHeight();
            // Mini spacing is counted only between rows, not before the first one.
            if (i > 0) {
                totalRowsHeight += smallSpacing;
            }
            rows.add(child);
        }

        if (totalRowsHeight > availHeight) {
            // Shrink some rows so they all fit vertically.
            Collections.sort(rows);
            int excessHeight = totalRowsHeight - availHeight;
            // Converts the overflow into a count of excerpt lines using the first row's line
            // height. For example, an overflow of 40 with a line height of 20 means 2 lines to
            // remove.
            int excessLines = (int) Math.ceil(excessHeight / rows.get(0).excerptView.getLineHeight());
            // Each pass removes one line from every row tied at the current top count, in sorted
            // order. For example, counts 4, 4, 2 with 3 excess lines become 3, 3, 2 on the first
            // pass and 2, 3, 2 on the second. The loop stops early once the top row is down to one
            // line.
            while (excessLines > 0) {
                int topLineCount = rows.get(0).getLineCount();
                if (topLineCount <= 1) {
                    break;
                }

                // Remove a line from the top rows.
                for (int i = 0; i < rows.size(); i++) {
                    if (excessLines <= 0) {
                        break;
                    }

                    if (rows.get(i).getLineCount() == topLineCount) {
                        rows.get(i).setLineCount(topLineCount - 1);
                        excessLines--;
                    } else {
                        // The rows are sorted, so the first row below the top count ends the ties.
                        break;
                    }
                }
            }

            // Now take up whatever space we shrunk by.
            for (int i = 0; i < getChildCount(); i++) {
                ListItemRow child = (ListItemRow) getChildAt(i);
                child.measure(
                        MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Math.min(maxChildHeight, availHeight), MeasureSpec.AT_MOST));
                availHeight = Math.max(0, availHeight - child.getMeasuredHeight() - smallSpacing);
            }
        } else {
            // Add extra vertical spacing between rows.
            availHeight -= totalRowsHeight;
        }

        if (availHeight > smallSpacing) {
            // Spreads the leftover over the gaps around and between the rows, capped at three
            // times the mini spacing. For example, a leftover of 100 with 4 rows and a mini
            // spacing of 8 gives 100/5 = 20, which is under the cap of 24.
            spacing = availHeight / (getChildCount() + 1);
            spacing = Math.min(spacing, smallSpacing * 3);
        }

        // Always takes the full size from the spec, whatever height the rows used.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int smallSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        // Rows are left-aligned at the padding, each starting one mini spacing plus one spacing
        // below the row before it.
        int cursorY = getPaddingTop() + spacing;
        for (int i = 0; i < getChildCount(); i++) {
            View child= getChildAt(i);

            int left = getPaddingLeft();
            int right = left + child.getMeasuredWidth();
            child.layout(left, cursorY, right, cursorY + child.getMeasuredHeight());

            cursorY += child.getMeasuredHeight() + smallSpacing + spacing;
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        this.clickListener = listener;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    /**
     * One status row: an avatar on the left, the username and subtitle sharing the top line of the
     * text column, and the excerpt below them. The Comparable order is used to sort rows when
     * trimming lines.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable {
        private FeedItem item;
        private ImageView avatarView;
        private FLStaticTextView usernameView;
        private FLStaticTextView subtitleView;
        FLStaticTextView excerptView;

        @Override
        public int compareTo(Object another) {
            // Sorts by descending line count. For example, with 3 lines here and 5 in the other
            // row the result is 2, so this row sorts after it.
            return ((ListItemRow) another).getLineCount() - getLineCount();
        }

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ((Activity) getContext()).registerForContextMenu(this);
            avatarView = (ImageView) findViewById(R.id.status_avatar);
            usernameView = (FLStaticTextView) findViewById(R.id.status_username);
            subtitleView = (FLStaticTextView) findViewById(R.id.subtitle);
            excerptView = (FLStaticTextView) findViewById(R.id.status_text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int spacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
            int availWidth = widthSize - getPaddingLeft() - getPaddingRight();
            int availHeight = heightSize - getPaddingTop() - getPaddingBottom();

            // The avatar is sized exactly from its layout params, so they must hold pixel sizes.
            avatarView.measure(
                    MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().height, MeasureSpec.EXACTLY));

            int textColumnWidth = Math.max(0, availWidth - avatarView.getMeasuredWidth() - spacing);
            usernameView.measure(
                    MeasureSpec.makeMeasureSpec(textColumnWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
            subtitleView.measure(
                    MeasureSpec.makeMeasureSpec(textColumnWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
            // When the username and subtitle do not fit side by side with a gap, the narrower one
            // keeps its width if it is under half, and the other gets the rest; otherwise each
            // gets half. For example, with a column of 300 and spacing of 10, half is 145. A
            // username of 100 next to a subtitle of 250 needs 350, which is more than 290, so the
            // subtitle is re-measured to 190.
            if (usernameView.getMeasuredWidth() + subtitleView.getMeasuredWidth() > textColumnWidth - spacing) {
                int halfWidth = (textColumnWidth - spacing) / 2;
                if (usernameView.getMeasuredWidth() < halfWidth) {
                    subtitleView.measure(
                            MeasureSpec.makeMeasureSpec(textColumnWidth - usernameView.getMeasuredWidth() - spacing, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
                } else if (subtitleView.getMeasuredWidth() < halfWidth) {
                    usernameView.measure(
                            MeasureSpec.makeMeasureSpec(textColumnWidth - subtitleView.getMeasuredWidth() - spacing, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
                } else {
                    usernameView.measure(
                            MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
                    subtitleView.measure(
                            MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));
                }
            }
            // The excerpt may use whatever height is left below the username line.
            int excerptHeight = Math.max(0, availHeight - usernameView.getMeasuredHeight());
            excerptView.measure(
                    MeasureSpec.makeMeasureSpec(textColumnWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));

            // The row reports the offered height minus the excerpt space it did not use. For
            // example, an offer of 200 with a 30-pixel username and a 110-pixel excerpt gives 140,
            // which is how a lower line limit shrinks the row for the parent.
            setMeasuredDimension(widthSize, heightSize - Math.max(0, excerptHeight - excerptView.getMeasuredHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int spacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

            int cursorY = getPaddingTop();
            int start = getPaddingLeft();

            avatarView.layout(start, cursorY, start + avatarView.getMeasuredWidth(), cursorY + avatarView.getMeasuredHeight());
            start = start + avatarView.getMeasuredWidth() + spacing;
            usernameView.layout(start, cursorY, start + usernameView.getMeasuredWidth(), cursorY + usernameView.getMeasuredHeight());
            // The subtitle is aligned to the right padding on the same top edge as the username.
            subtitleView.layout(width - getPaddingRight() - subtitleView.getMeasuredWidth(), cursorY,
                    width - getPaddingRight(), cursorY + subtitleView.getMeasuredHeight());
            cursorY += usernameView.getMeasuredHeight();

            excerptView.layout(start, cursorY, start + excerptView.getMeasuredWidth(), cursorY + excerptView.getMeasuredHeight());
        }

        public void setItem(FeedItem status) {
            // Registers on the primary item for commentary changes and stores the item as the view
            // tag; onDetachedFromWindow removes the observer.
            item = status;
            status.getPrimaryItem().addObserver(this);
            setTag(status);

            String text = status.getPlainText();
            // Falls back to the stripped excerpt when there is no plain text, matching the check
            // in bind.
            if (text == null || text.length() <= 0) text = status.getStrippedExcerptText();
            excerptView.setText(text);
            if (status.getAuthorImage() != null && status.getAuthorImage().hasValidUrl()) {
                ImageManager.createBuilder(getContext())
                        .transform()
                        .placeholder(R.drawable.avatar_default)
                        .load(status.getAuthorImage())
                        .loadInto(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.avatar_default);
            }
            usernameView.setText(status.getAuthorDisplayName());
            updateSubtitle();
        }

        final void updateSubtitle() {
            // The creation time is multiplied by 1000L so the millisecond value is computed in
            // long arithmetic.
            String date = TimeFormatter.formatRelativeTime(getContext(), item.getDateCreated() * 1000L).toString();
            String attribution = AttributionTextBuilder.getActivityCountsText(getContext(), item.getPrimaryItem());
            // The activity counts are appended after a separator character only when they are
            // non-empty.
            if (attribution.length() > 0) {
                date += " " + (char) 0xB7 + " " + attribution;
            }
            subtitleView.setText(date);
        }

        @Override
        public void onCommentaryChanged(FeedItem status) {
            // Defers the subtitle refresh through FlipboardManager.post instead of changing the
            // view inside the observer callback.
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public final void run() {
                    updateSubtitle();
                }
            });
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (item != null) {
                item.getPrimaryItem().removeObserver(this);
            }
        }

        void setLineCount(int newLineCount) {
            excerptView.setMaxLines(newLineCount);
        }

        int getLineCount() {
            // Reports the smaller of the line limit and the lines actually laid out, so a short
            // excerpt gives its real count.
            return Math.min(excerptView.getMaxLines(), excerptView.getLineCount());
        }
    }
}
