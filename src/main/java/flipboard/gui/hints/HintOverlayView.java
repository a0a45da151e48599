package flipboard.gui.hints;

import android.view.View;

import butterknife.BindView;

import flipboard.app.R;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.PopoverWindow;
import flipboard.model.HintType;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

/**
 * A View that lays out a dot and moves it onto the anchor view of the current hint.
 */
public class HintOverlayView extends MarginViewGroup {
	@BindView(R.id.hint_overlay_dot)
	View dotView;

	@HintType.Id
	private String hintType;

	HintPositioner positioner;

	int layoutTop;
	int layoutBottom;

	AnchorViewProvider anchorProvider;

	protected HintOverlayView() {
		super(null);
	}

	/**
	 * Re-setting the same non-null id keeps the existing positioner and its stored dot centre;
	 * null clears both.
	 */
	public void setHintType(@HintType.Id String hintId) {
		if (hintId == null) {
			hintType = null;
			positioner = null;
		} else if (!hintId.equals(hintType)) {
			HintPositioner hint = null;
			// Any id without a case still becomes the current type but leaves the positioner null,
			// so layout skips the anchor step.
			switch (hintId) {
				case "hint_nyt_sections":
					CharSequence nytHash = FlipboardManager.getInstance().resolveApiValue("Hint-nyt");
					hint = new AnchoredHint(hintId, nytHash, PopoverWindow.PopoverOrientation.VERTICAL);
					break;
				case "hint_item_flips":
					CharSequence directions = getContext().getString(R.string.hint_flip_directions);
					hint = new AnchoredHint(hintId, directions, PopoverWindow.PopoverOrientation.HORIZONTAL);
					break;
			}

			hintType = hintId;
			positioner = hint;
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = View.MeasureSpec.getSize(widthSpec);
		int height = View.MeasureSpec.getSize(heightSpec);

		measureChildNoPadding(dotView, widthSpec, heightSpec);

		// The overlay always takes the full size offered by the specs, regardless of the dot.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		left = getPaddingLeft();
		right = getWidth() - getPaddingRight();

		top = getPaddingTop();
		bottom = getHeight() - getPaddingBottom();

		layoutCentered(dotView, left, top, right, bottom);

		// The dot must be laid out centred before its centre is read, then moved relative to that
		// centre.
		if (positioner != null) {
			layoutTop = top;
			// This stores the bottom padding edge, not a height.
			layoutBottom = bottom;
			positioner.centerOnDot(dotView);
			positioner.animateToAnchor();
		}
	}

	/**
	 * Function to determine the center of the dot view, and the position to move it to
	 * (according to the hint type and anchor view).
	 */
	abstract static class HintPositioner {
		/**
		 * Should determine the center (in this host view's coordinate space) of {@param dotView},
		 * storing it for later use when calling animateToAnchor.
		 */
		abstract void centerOnDot(View dotView);

		/**
		 * Should calculate the position of the dot view according to its anchor and move it there.
		 */
		abstract void animateToAnchor();
	}

	final class AnchoredHint extends HintPositioner {
		final @HintType.Id String hintId;
		final CharSequence hintText;
		final PopoverWindow.PopoverOrientation direction;

		private int dotCenterX, dotCenterY;
		View anchorView;
		private int[] anchorLocation = new int[2];

		AnchoredHint(@HintType.Id String hintId, CharSequence hintText, PopoverWindow.PopoverOrientation direction) {
			this.hintId = hintId;
			this.hintText = hintText;
			this.direction = direction;
		}

		@Override
		final void centerOnDot(View dotView) {
			// Find the center of `dotView` in our local coordinate space.
			dotCenterX = dotView.getLeft() + (dotView.getRight() - dotView.getLeft()) / 2;
			dotCenterY = dotView.getTop() + (dotView.getBottom() - dotView.getTop()) / 2;
		}

		/**
		 * Find the anchor view and, if there is one, translate the dot onto its center.
		 * Otherwise the dot stays where it is. In both cases the dot ends up fully transparent.
		 */
		@Override
		final void animateToAnchor() {
			// If we can't calculate relative coordinates, then the target position is the center of the dot.
			int leftTo = dotCenterX, topTo = dotCenterY;

			// With no provider or no anchor found the translation is zero and the dot stays
			// centred.
			if (anchorProvider != null) {
				anchorView = anchorProvider.findAnchorView(hintId);
				if (anchorView != null) {
					// Find the center of `anchorView` in this view's coordinate space
					ScreenUtil.getRelativeLocation(anchorView, HintOverlayView.this, anchorLocation);
					// Example: anchor at (100, 40) sized 60x20 gives a target centre of (130, 50).
					leftTo = anchorLocation[0] + anchorView.getWidth() / 2;
					topTo = anchorLocation[1] + anchorView.getHeight() / 2;
				}
			}

			// Translation is the offset from the laid-out centre, so the dot's layout position
			// stays untouched.
			dotView.setTranslationX(leftTo - dotCenterX);
			dotView.setTranslationY(topTo - dotCenterY);
			dotView.setScaleX(1.0f);
			dotView.setScaleY(1.0f);
			dotView.setAlpha(0.0f);
		}
	}

	/** Finds a View to move the hint to; identified by hint type. */
	public interface AnchorViewProvider {
		View findAnchorView(@HintType.Id String hintType);
	}
}
