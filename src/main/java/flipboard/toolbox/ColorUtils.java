/*
 * Static color helpers for Android: alpha scaling, hex parsing with a black fallback, solid-color
 * filters memoized in an LRU cache, pressed-state backgrounds chosen by SDK level, and tint
 * wrapping.
 */
package flipboard.toolbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;

public final class ColorUtils {
	/**
	 * Holds up to 30 filters keyed by the full ARGB int, so each distinct color builds its matrix
	 * only once.
	 */
	private static final LruCache<Integer, ColorFilter> filterCache = new LruCache<>(30);

	/**
	 * @param color The color to scale.
	 * @return A color that has had its alpha scaled by 67%.
	 */
	public static int scaleAlpha(int color) {
		// Alpha is multiplied by 0.67 and rounded by adding 0.5 before truncation: alpha 255 gives
		// 170.85 + 0.5, which becomes 171.
		return Color.argb(StringUtil.min((int) ((Color.alpha(color) * 0.67f) + 0.5f), 255),
				Color.red(color), Color.green(color), Color.blue(color));
	}

	public static ColorFilter getColorFilter(Context context, int resId) {
		return createColorFilter(ContextCompat.getColor(context, resId));
	}

	public static ColorFilter createColorFilter(int color) {
		ColorFilter filter = filterCache.get(color);
		if (filter == null) {
			int a = Color.alpha(color);
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			// The matrix drops source RGB and writes the given r, g and b as constant offsets,
			// while output alpha is source alpha times a/255. A color of 0x80FF0000 turns every
			// pixel red at half its own alpha.
			filter = new ColorMatrixColorFilter(new float[]{
					0, 0, 0, 0, r,
					0, 0, 0, 0, g,
					0, 0, 0, 0, b,
					0, 0, 0, a / 255.0f, 0});
			filterCache.put(color, filter);
		}
		return filter;
	}

	public static int parseColor(String input) {
		int color;
		try {
			// The input is expected without a leading '#', for example "FF8800". Bad input,
			// including null (which becomes "#null"), falls back to black.
			color = Color.parseColor('#' + input);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			color = Color.BLACK;
		}
		return color;
	}

	public static Drawable withRippleBackground(Drawable foreground, int color) {
		// A fully transparent color returns the foreground unchanged.
		if (Color.alpha(color) != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ColorStateList stateList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}}, new int[]{color});
				// The ripple shows the color only in the pressed state, wraps the foreground as
				// content, and has no mask.
				foreground = new RippleDrawable(stateList, foreground, null);
			} else {
				StateListDrawable background = new StateListDrawable();
				background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
				if (foreground == null) {
					foreground = background;
				} else {
					// The pressed-color layer is drawn on top of the foreground.
					foreground = new LayerDrawable(new Drawable[]{foreground, background});
				}
			}
		}
		return foreground;
	}

	public static Drawable tint(Drawable drawable, int color) {
		// Only drawables that are not already tint-aware get wrapped, so callers must use the
		// returned drawable.
		if (!(drawable instanceof android.support.v4.graphics.drawable.TintAwareDrawable)) {
			drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
		}
		android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, color);
		return drawable;
	}
}
