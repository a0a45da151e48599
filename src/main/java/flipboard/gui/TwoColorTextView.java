/*
 * Draws its text up to three times under different clips: the band from splitStart to splitEnd in
 * primaryColor, and the parts left and right of it in secondaryColor. When the band is exactly 0
 * to the width, the text is drawn once in primaryColor. In the other single-pass cases, including
 * an empty band, it is drawn once in secondaryColor.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A TextView that draws its text in two colors, split at two horizontal positions.
 */
public final class TwoColorTextView extends FLTextView {
    public int primaryColor;
    public int secondaryColor;

    public int splitStart;
    public int splitEnd;

    public TwoColorTextView(Context context) {
        super(context);
    }

    @Override protected final void onDraw(Canvas canvas) {
        if ((splitStart > 0 || splitEnd < getWidth()) && splitStart != splitEnd) {
            canvas.save();
            // The color is set before each super.onDraw so each pass uses its own color, and the
            // clip keeps only that pass's band.
            setTextColor(secondaryColor);
            canvas.clipRect(0, 0, splitStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(primaryColor);
            canvas.clipRect(splitStart, 0, splitEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(secondaryColor);
            canvas.clipRect(splitEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();

        } else {
            if (splitStart == 0 && splitEnd == getWidth()) {
                setTextColor(primaryColor);
            } else {
                setTextColor(secondaryColor);
            }
            super.onDraw(canvas);
        }
    }
}
