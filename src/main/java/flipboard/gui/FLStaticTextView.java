/*
 * Lays out and draws the text with its own StaticLayout when an inset is set, so the lines in the
 * top inset area are narrower than the rest. setInset stores the inset and drops the cached
 * layout, and onTextChanged drops it too when the text changes. onMeasure rebuilds wrapLayout from
 * the measured width and takes the view's height from it. onDraw draws wrapLayout when there is
 * one and otherwise falls back to the plain TextView drawing. wrapLayout is only built in
 * onMeasure, so a layout pass must run between a change and the next draw that shows it.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text view for item titles and excerpts. Besides the plain text view behaviour it can narrow
 * the lines in an area at its top, so that the text flows beside a view placed there (an image)
 * and then on across the full width.
 */
public class FLStaticTextView extends TextView implements FLTextView2 {

    /**
     * Modes for {@link #setLines(int, int, int)}.
     */
    public static final class InsetMode {
        /** No inset: every line has the full width. */
        public static final int NONE = 0;
        /** Lines in the inset area are narrowed to the inset width. */
        public static final int WRAP = 1;

        /**
         * The private constructor keeps this a holder of constants with no instances.
         */
        private InsetMode() {
        }
    }

    /**
     * Where the narrowed area of {@link #setWrapArea(WrapPosition, int, int)} sits.
     */
    public enum WrapPosition {
        /**
         * The only position, so the narrowed area always starts at the top of the text.
         */
        TOP
    }

    /**
     * Width in pixels that the lines in the inset area are narrowed to; 0 means no inset.
     */
    private int insetWidth;
    /**
     * Height in pixels from the top of the text; it is rounded up to whole lines in
     * buildWrapLayout.
     */
    private int insetHeight;
    /**
     * Layout for the inset case; null makes onDraw use the plain TextView drawing. It is cleared
     * whenever the inset or the text changes, so a layout built for old values is not drawn.
     */
    private StaticLayout wrapLayout;

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the text together with the language it is written in, so line breaking and glyph
     * choice follow that language. A null or empty language keeps the current text locale.
     */
    public void setText(CharSequence text, String language) {
        // The locale is set before the text, so the layout for the new text already uses it.
        if (!TextUtils.isEmpty(language)) {
            setTextLocale(Locale.forLanguageTag(language));
        }
        setText(text);
    }

    public void setTextColorResource(int colorResId) {
        // Context.getColor resolves the colour against the context's theme.
        setTextColor(getContext().getColor(colorResId));
    }

    /**
     * The unit is passed through unchanged, as for {@link #setTextSize(int, float)}.
     */
    @Override
    public void setTextSizeDp(int unit, int size) {
        setTextSize(unit, size);
    }

    /**
     * Aligns the lines to the right edge when true (for right-to-left text), to the left edge
     * otherwise. The vertical gravity is kept.
     */
    public void setRtlAlignment(boolean rtl) {
        // Only the vertical bits are kept, so for example CENTER (vertical and horizontal centre)
        // with rtl true becomes CENTER_VERTICAL combined with RIGHT.
        int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        setGravity(vertical | (rtl ? Gravity.RIGHT : Gravity.LEFT));
    }

    /**
     * Narrows the lines that start within the top height pixels of the text to width pixels;
     * the lines below get the full width again.
     */
    public void setWrapArea(WrapPosition position, int width, int height) {
        // This has the same effect as setLines with WRAP; a width or height of 0 or less turns the
        // narrowing off, as hasInset shows.
        setInset(width, height);
    }

    /**
     * With {@link InsetMode#WRAP}, narrows the lines that start within the top height pixels of
     * the text to width pixels; any other mode clears the inset.
     */
    public void setLines(int mode, int width, int height) {
        if (mode == InsetMode.WRAP) {
            setInset(width, height);
        } else {
            // With zero width and height hasInset is false, so onMeasure leaves wrapLayout null
            // and the plain drawing is used.
            setInset(0, 0);
        }
    }

    private void setInset(int width, int height) {
        // Unchanged values return early, so repeated calls with the same size start no new layout
        // pass.
        if (width != insetWidth || height != insetHeight) {
            insetWidth = width;
            insetHeight = height;
            // Dropped so that onDraw cannot draw a layout built for the old inset before onMeasure
            // rebuilds it.
            wrapLayout = null;
            // requestLayout makes onMeasure run and rebuild wrapLayout; invalidate redraws even
            // when the measured size stays the same.
            requestLayout();
            invalidate();
        }
    }

    private boolean hasInset() {
        // Both sides must be positive; a width with a zero height, or the reverse, counts as no
        // inset.
        return insetWidth > 0 && insetHeight > 0;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only the inset case needs this, because wrapLayout still holds the old text until
        // onMeasure rebuilds it.
        if (hasInset()) {
            wrapLayout = null;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure runs first, so getMeasuredWidth reflects the width spec; only the
        // height is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cleared on every measure, so a layout from an earlier width is not kept when the inset
        // is gone or there is no room.
        wrapLayout = null;
        if (!hasInset()) {
            return;
        }
        // Compound padding covers both the view padding and the space taken by compound drawables.
        int availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With no room, no layout is built and the base measurement stands.
        if (availableWidth <= 0) {
            return;
        }
        wrapLayout = buildWrapLayout(availableWidth);
        // Narrowed lines can wrap into more lines, so this height may exceed the base one;
        // resolveSize caps it under an AT_MOST spec and replaces it under an EXACTLY spec.
        int height = wrapLayout.getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
        setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
    }

    private StaticLayout buildWrapLayout(int availableWidth) {
        CharSequence text = getText();
        TextPaint paint = getPaint();
        // At least 1, so the rounding division below cannot divide by zero.
        int lineHeight = Math.max(1, getLineHeight());
        // Every line whose top lies inside the inset height is narrowed; indent arrays repeat
        // their last entry, so a trailing 0 gives the remaining lines the full width.
        int insetLines = (insetHeight + lineHeight - 1) / lineHeight;
        // insetLines rounds up: an insetHeight of 100 with a lineHeight of 40 narrows 3 lines. The
        // indent is the width taken away: an availableWidth of 600 and an insetWidth of 200 give
        // an indent of 400, leaving 200 for the text. An inset wider than the text clamps the
        // indent to 0.
        int indent = Math.max(0, availableWidth - Math.min(insetWidth, availableWidth));
        int[] narrowed = new int[insetLines + 1];
        // All zeros, for the side that is not indented.
        int[] none = new int[insetLines + 1];
        for (int i = 0; i < insetLines; i++) {
            narrowed[i] = indent;
        }
        // setIndents takes the left indents first, so in RTL the narrowed lines are indented on
        // the left and in LTR on the right.
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Alignment, spacing and font padding are copied from the TextView, so the wrapped text
        // matches the plain drawing apart from the line widths.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, availableWidth)
                .setAlignment(alignment())
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .setIndents(rtl ? narrowed : none, rtl ? none : narrowed);
        // Integer.MAX_VALUE is treated as no limit. Ellipsizing is applied only when there is a
        // real line cap.
        if (getMaxLines() > 0 && getMaxLines() != Integer.MAX_VALUE) {
            builder.setMaxLines(getMaxLines());
            if (getEllipsize() != null) {
                builder.setEllipsize(getEllipsize());
            }
        }
        return builder.build();
    }

    private Layout.Alignment alignment() {
        // Gravity is first resolved to absolute LEFT or RIGHT and then mapped to an alignment that
        // is relative to direction: in RTL, gravity RIGHT gives ALIGN_NORMAL.
        int horizontal = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        if (horizontal == Gravity.RIGHT) {
            return rtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
        }
        // Every other horizontal gravity, LEFT or none included, ends up at the left edge.
        return rtl ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null wrapLayout means there is no inset or no room, and the base TextView drawing
        // handles both.
        if (wrapLayout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The layout draws with the shared TextPaint, so its colour and drawable state are first
        // brought up to date.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        canvas.save();
        // The clip is offset by the scroll position because the canvas is in scrolled coordinates;
        // text beyond the content area is cut off at the padding.
        canvas.clipRect(getScrollX() + getCompoundPaddingLeft(), getScrollY() + getCompoundPaddingTop(),
                getScrollX() + getWidth() - getCompoundPaddingRight(), getScrollY() + getHeight() - getCompoundPaddingBottom());
        // Moves the layout's origin to the top left of the content area.
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        wrapLayout.draw(canvas);
        canvas.restore();
    }
}
