/*
 * Shows a carousel's page position, either as a row of dots or, for the "line" style, as a bar
 * with one highlighted segment that slides with scrolling. setScrollPosition stores the page index
 * and the fraction scrolled toward the next page, and onDraw derives the lit dot or the segment
 * position from both. In line style the colors also depend on whether CarouselView reports the
 * page as a video page. When scrolling between a video and a non-video page, the two color sets
 * are blended by the offset.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.toolbox.ScreenUtil;

public final class PageIndicator extends View {
	/**
	 * Used as the top and bottom padding in dp for the dot style; the line style uses 0 instead.
	 */
	private static float dotSizeDp = 14f;
	private int indicatorCount;
	private int currentIndex;
	private boolean useLineStyle;
	private int topPadding;
	private int sidePadding;
	private int lineHeight;
	private float scrollOffset;
	private int dotRadius;
	private Paint paint;
	private CarouselView carousel;

	public PageIndicator(Context context, String style, CarouselView carousel) {
		super(context);
		this.indicatorCount = 0;
		this.currentIndex = 0;
		this.useLineStyle = false;
		this.scrollOffset = 0f;
		float paddingDp = PageIndicator.dotSizeDp;
		// Only a style equal to the R.string.line text selects the line style; any other value,
		// including null, gives dots.
		if(context.getString(R.string.line).equals(style)) {
			paddingDp = 0f;
			this.useLineStyle = true;
		}

		this.carousel = carousel;
		this.topPadding = ScreenUtil.dpToPx(paddingDp, this.getContext());
		this.sidePadding = ScreenUtil.dpToPx(16f, this.getContext());
		this.lineHeight = ScreenUtil.dpToPx(2f, this.getContext());
		this.dotRadius = ScreenUtil.dpToPx(3f, this.getContext());
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setColor(ContextCompat.getColor(this.getContext(), R.color.white_50));
	}

	public final void setIndicatorCount(int count) {
		if(this.indicatorCount != count) {
			this.indicatorCount = count;
			this.requestLayout();
			this.invalidate();
		}
	}

	private boolean isTransitioning() {
		// True only while scrolling between a video page and a non-video page. The carousel must
		// be able to answer for currentIndex + 1.
		return this.scrollOffset > 0f && this.carousel.isVideoPage(this.currentIndex) != this.carousel.isVideoPage(this.currentIndex + 1) ? true : false;
	}

	private boolean isNextSelected() {
		// Reports whether the page that decides the colors is a video page: the current page when
		// at rest, and the next page once scrolling has started.
		return this.scrollOffset == 0f ? this.carousel.isVideoPage(this.currentIndex) : this.carousel.isVideoPage(this.currentIndex + 1);
	}

	private int getSelectedColor() {
		int color = ContextCompat.getColor(this.getContext(), R.color.white);
		int altColor = ContextCompat.getColor(this.getContext(), R.color.brand_red);
		// At rest in line style, a non-video page gets brand_red for the selected segment and
		// separator_light for the rest, while a video page gets white and white_50. The dot style
		// always uses white and white_50.
		if(this.useLineStyle) {
			if(this.isTransitioning()) {
				if(this.isNextSelected()) {
					color = ScreenUtil.blendColors(altColor, color, this.scrollOffset);
				}
				else {
					color = ScreenUtil.blendColors(color, altColor, this.scrollOffset);
				}

				return color;
			}

			if(!this.isNextSelected()) {
				color = altColor;
				return color;
			}
		}

		return color;
	}

	private int getUnselectedColor() {
		int color = ContextCompat.getColor(this.getContext(), R.color.white_50);
		int altColor = ContextCompat.getColor(this.getContext(), R.color.separator_light);
		if(this.useLineStyle) {
			if(this.isTransitioning()) {
				if(this.isNextSelected()) {
					color = ScreenUtil.blendColors(altColor, color, this.scrollOffset);
				}
				else {
					color = ScreenUtil.blendColors(color, altColor, this.scrollOffset);
				}

				return color;
			}

			if(!this.isNextSelected()) {
				color = altColor;
				return color;
			}
		}

		return color;
	}

	public final void setScrollPosition(int index, float offset) {
		this.currentIndex = index;
		this.scrollOffset = offset;
		this.invalidate();
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(this.indicatorCount == 0) {
			this.setMeasuredDimension(0, 0);
		}
		else if(this.useLineStyle) {
			this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), this.topPadding + this.lineHeight);
		}
		else {
			int dotDiameter = this.dotRadius * 2;
			// Example: 3 dots with a 3 dp radius and 16 dp side padding give a width of 3*6 + 2*16
			// = 50 dp and a height of 6 + 14 + 14 = 34 dp.
			this.setMeasuredDimension(this.indicatorCount * dotDiameter + (this.indicatorCount - 1) * this.sidePadding, dotDiameter + this.topPadding + this.topPadding);
		}
	}

	protected final void onDraw(Canvas canvas) {
		if(this.useLineStyle) {
			// Integer division runs before the round, so leftover pixels are dropped. Example:
			// width 360, sidePadding 48 and 4 pages give 264 / 4 = 66. Index 1 at offset 0.5 then
			// puts the segment start at 66*1.5 + 48 = 147.
			int segmentWidth = Math.round((this.getWidth() - this.sidePadding * 2) / this.indicatorCount);
			int bottom = this.topPadding + this.lineHeight;
			float segmentStart = segmentWidth * (this.currentIndex + this.scrollOffset) + this.sidePadding;
			this.paint.setColor(this.getUnselectedColor());
			canvas.drawRect(this.sidePadding, this.topPadding, segmentStart, bottom, this.paint);
			this.paint.setColor(this.getSelectedColor());
			canvas.drawRect(segmentStart, this.topPadding, segmentStart + segmentWidth, bottom, this.paint);
			this.paint.setColor(this.getUnselectedColor());
			canvas.drawRect(segmentStart + segmentWidth, this.topPadding, this.getWidth() - this.sidePadding, bottom, this.paint);
		}
		else {
			int centerY = this.topPadding + this.dotRadius;
			// Adding 0.5 before truncating rounds to the nearest page. For example, index 1 at
			// offset 0.6 gives 2.1, which lights dot 2.
			int selectedIndex = (int)(this.currentIndex + this.scrollOffset + 0.5f);
			int centerX = this.dotRadius;
			int i = 0;
			while(i < this.indicatorCount) {
				int color = selectedIndex == i ? this.getSelectedColor() : this.getUnselectedColor();
				this.paint.setColor(color);
				canvas.drawCircle(centerX, centerY, this.dotRadius, this.paint);
				// Each step moves one full diameter plus the gap, which matches the width computed
				// in onMeasure.
				centerX += this.dotRadius + this.sidePadding + this.dotRadius;
				++i;
			}
		}
	}
}
