/*
 * An ImageView tinted through a color filter, which also implements Checkable. Colors come from
 * XML attributes or the setters. updateColors derives any pressed shades not given explicitly and
 * builds a ColorStateList. drawableStateChanged then applies the color for the current state. With
 * no default color the tint is cleared. In single-state mode only the default color is applied,
 * once.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import flipboard.toolbox.ColorUtils;

/** A simple color-tinting image view that also supports a checked state
 * with its own tint colors. */
public class FLChameleonImageView extends ImageView implements Checkable {
	private static final int		CHECKED_STATE_SET[] = {android.R.attr.state_checked};

	public int					defaultColor = Color.GRAY;
	private int					pressedColor = Color.DKGRAY;
	/**
	 * Copied from defaultColor when the object is built; later changes to defaultColor do not
	 * carry over unless a setter copies them again.
	 */
	public int					checkedColor = defaultColor;
	private int					checkedPressedColor = pressedColor;
	/**
	 * These flags record which colors were supplied; updateColors fills in the pressed ones that
	 * were not.
	 */
	public boolean					hasDefaultColor = false,
									hasPressedColor = false,
									hasCheckedPressedColor = false;
	private boolean					singleState = false;
	private boolean					checked = false;
	private ColorStateList			colorStateList;

	public FLChameleonImageView(Context context) {
		super(context);
		updateColors();
	}

	public FLChameleonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		updateColors();
	}

	public FLChameleonImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		updateColors();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.FLChameleonImageView);

			singleState = a.getBoolean(Attrs.Styleable.FLChameleonImageView_singleState, singleState);
			if (a.hasValue(Attrs.Styleable.FLChameleonImageView_defaultColor)) {
				defaultColor = a.getColor(Attrs.Styleable.FLChameleonImageView_defaultColor, defaultColor);
				hasDefaultColor = true;
			}
			if (a.hasValue(Attrs.Styleable.FLChameleonImageView_pressedColor)) {
				pressedColor = a.getColor(Attrs.Styleable.FLChameleonImageView_pressedColor, pressedColor);
				hasPressedColor = true;
			}
				// Read on every call. The fallback is defaultColor, which is read above, so an
				// unset checked color matches the default.
				checkedColor = a.getColor(Attrs.Styleable.FLChameleonImageView_checkedColor, defaultColor);
			if (a.hasValue(Attrs.Styleable.FLChameleonImageView_checkedPressedColor)) {
				checkedPressedColor = a.getColor(Attrs.Styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor);
				hasCheckedPressedColor = true;
			}

			a.recycle();
		}
	}

	public final void updateColors() {
		if (!hasDefaultColor) {
			colorStateList = null;
			// Without a default color nothing is tinted, and all flags reset so later setters
			// start fresh.
			hasDefaultColor = hasPressedColor = hasCheckedPressedColor = false;
			clearColorFilter();
		} else if (singleState) {
			setColorFilter(ColorUtils.createColorFilter(defaultColor));
		} else {
			if (!hasPressedColor) {
				// A missing pressed shade is derived from the base color through
				// ColorUtils.scaleAlpha.
				pressedColor = ColorUtils.scaleAlpha(defaultColor);
				hasPressedColor = true;
			}
			if (!hasCheckedPressedColor) {
				checkedPressedColor = ColorUtils.scaleAlpha(checkedColor);
				hasCheckedPressedColor = true;
			}
			// ColorStateList takes the first matching set, so checked+pressed must come before the
			// single states, and the empty set is the catch-all default.
			int colorStateSet[][] = {	{android.R.attr.state_checked, android.R.attr.state_pressed},
										{android.R.attr.state_checked},
										{android.R.attr.state_pressed},
										new int[]{}};
			int stateColors[] = {checkedPressedColor, checkedColor, pressedColor, defaultColor};
			colorStateList = new ColorStateList(colorStateSet, stateColors);
			// Refreshing the state runs drawableStateChanged, which applies the filter for the new
			// list.
			refreshDrawableState();
		}
	}

	public void setDefaultColorResource(int colorRes) {
		setDefaultColor(ContextCompat.getColor(getContext(), colorRes));
	}

	public void setDefaultColor(int color) {
		defaultColor = color;
		hasDefaultColor = true;
		checkedColor = defaultColor;
		// Clearing these makes updateColors derive the pressed shades again from the new color.
		hasPressedColor = hasCheckedPressedColor = false;
		updateColors();
	}

	public final void setDefaultAndPressedColors(int defaultColor, int pressedColor) {
		this.defaultColor = defaultColor;
		hasDefaultColor = true;
		checkedColor = defaultColor;
		this.pressedColor = pressedColor;
		hasPressedColor = true;
		checkedPressedColor = pressedColor;
		hasCheckedPressedColor = true;
		updateColors();
	}

	public final void setAllColors(int defaultColor, int checkedColor, int pressedColor, int checkedPressedColor) {
		this.defaultColor = defaultColor;
		hasDefaultColor = true;
		this.checkedColor = checkedColor;
		this.pressedColor = pressedColor;
		hasPressedColor = true;
		this.checkedPressedColor = checkedPressedColor;
		hasCheckedPressedColor = true;
		updateColors();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// In single-state mode the filter was set once by updateColors and is left unchanged here.
		if (!singleState && colorStateList != null) {
			setColorFilter(ColorUtils.createColorFilter(colorStateList.getColorForState(getDrawableState(), defaultColor)));
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot reserves room for state_checked when it is merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean isChecked) {
		checked = isChecked;
		// Rebuilds the drawable state so the tint switches between the checked and unchecked
		// colors.
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
