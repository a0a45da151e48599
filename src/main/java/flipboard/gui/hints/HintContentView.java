/*
 * Lays out a directions text above a row of two icon buttons, and exposes setters for the text and
 * for both buttons' click listeners. The child views and the colour are filled in by
 * HintContentView_ViewBinding. onMeasure sizes the buttons in two passes so that both end up with
 * the same width. onLayout puts the text at the top and the buttons along the bottom edge.
 */
package flipboard.gui.hints;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.MarginViewGroup;

/**
 * Shows the directions of a hint together with a dismiss and a try-now button.
 */
public class HintContentView extends MarginViewGroup {
	@BindView(R.id.hint_directions)
	TextView directionsTextView;

	@BindView(R.id.hint_dismiss)
	IconButton dismissButton;
	@BindView(R.id.hint_try_now)
	IconButton tryNowButton;

	@BindColor(R.color.brand_red_90)
	int backgroundColor;

	protected HintContentView() {
		super(null);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The directions are measured first, against the full parent spec, because their width
		// decides the button width below.
		measureChildNoPadding(directionsTextView, widthSpec, heightSpec);

		// Each button should take up half the width at most.
		int size = View.MeasureSpec.getSize(widthSpec);
		int mode = View.MeasureSpec.AT_MOST;
		// First pass: each button is capped at half the available width. This is only to learn its
		// natural size.
		int iconSpec = View.MeasureSpec.makeMeasureSpec(size / 2, mode);
		measureChildNoPadding(dismissButton, iconSpec, heightSpec);
		measureChildNoPadding(tryNowButton, iconSpec, heightSpec);

		// Calculate the maximum width we need for the buttons and directions in EXACT mode.
		size = getOuterWidth(directionsTextView);

		// Half the text width is taken so that the two buttons together span at least the text.
		// For example, text 300, dismiss 80 and try-now 120 give max(150, 80, 120) = 150 per
		// button, so the row is 300 wide.
		size /= 2;
		size = Math.max(size, getOuterWidth(dismissButton));
		size = Math.max(size, getOuterWidth(tryNowButton));

		// Second pass with EXACTLY, so both buttons get the same width even when one of them needs
		// less.
		mode = View.MeasureSpec.EXACTLY;
		iconSpec = View.MeasureSpec.makeMeasureSpec(size, mode);
		measureChildNoPadding(dismissButton, iconSpec, heightSpec);
		measureChildNoPadding(tryNowButton, iconSpec, heightSpec);

		// Calculate the overall measured size required: it's the larger of
		// the directions, or the bottom row.
		int measuredWidth = Math.max(getOuterWidth(directionsTextView),
				getOuterWidth(dismissButton) + getOuterWidth(tryNowButton));

		// The buttons share one row, so only the taller of the two adds to the text height.
		int measuredHeight = getOuterHeight(directionsTextView) +
				Math.max(getOuterHeight(dismissButton), getOuterHeight(tryNowButton));

		// resolveSize keeps the wanted size within what the parent's specs allow.
		setMeasuredDimension(
				resolveSize(measuredWidth, widthSpec),
				resolveSize(measuredHeight, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The incoming parent-relative bounds are replaced by this view's own padded content box.
		left = getPaddingLeft();
		right = getWidth() - getPaddingRight();
		top = getPaddingTop();
		bottom = getHeight() - getPaddingBottom();

		layoutTopToBottom(directionsTextView, top, left, right, Gravity.CENTER_HORIZONTAL);
		// Both buttons align to the same bottom edge, one at the start and one at the end.
		layoutBottomToTop(dismissButton, bottom, left, right, Gravity.START);
		layoutBottomToTop(tryNowButton, bottom, left, right, Gravity.END);
	}

	/**
	 * Returns the bound brand colour; this class does not apply it to itself.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setDirectionsText(CharSequence text) {
		directionsTextView.setText(text);
	}

	public void setOnDismissClickListener(OnClickListener listener) {
		dismissButton.setOnClickListener(listener);
	}

	public void setOnTryNowClickListener(OnClickListener listener) {
		tryNowButton.setOnClickListener(listener);
	}
}
