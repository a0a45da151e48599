/*
 * A TextView that takes its typeface from a named style attribute or from the android textStyle,
 * and uses the normal typeface when it is built in code. Setting text that carries any span
 * attaches a link touch listener. setSpanColor recolours the colour-settable spans in the current
 * text, either white or a darker link blue, and setTextSizeDp passes its unit and size straight to
 * setTextSize.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FeedTextUtil;
import flipboard.util.LinkTouchListener;

public class FLTextView extends TextView implements FLTextView2 {
    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypefaceStyle(attrs);
        if (!isInEditMode())
            ScreenUtil.adjustPaint(getPaint());
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypefaceStyle(attrs);
        if (!isInEditMode())
            ScreenUtil.adjustPaint(getPaint());
    }

    /**
     * A view built in code gets the normal typeface directly and, unlike the attribute
     * constructors, skips adjustPaint.
     */
    public FLTextView(Context context) {
        super(context);
        Typeface typeface = FlipboardManager.getInstance().getNormalTypeface();
        setTypeface(typeface);
    }

    /**
     * Reads the name at index 0 of the FLTextView styleable and recycles the typed array before
     * reading attrs directly, since only that string is needed. A missing name falls back to the
     * android textStyle, where the two listed values give bold and anything else gives normal.
     */
    private void applyTypefaceStyle(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                AppAttrs.Styleable.FLTextView);
        String style = a.getString(0);
        a.recycle();
        if (style == null) {
            String typefaceId = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if ("0x1".equals(typefaceId))
                style = "bold";
            else if ("0x3".equals(typefaceId))
                style = "bold";
            else
                style = "normal";
        }
        if (!isInEditMode()) {
            Typeface typeface = FlipboardManager.getInstance().getTypefaceByName(style);
            setTypeface(typeface);
        }
    }

    /**
     * Any span of any type attaches a new LinkTouchListener, not only link spans; plain text
     * leaves an earlier listener in place.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text instanceof Spanned) {
            Spanned spannedString = (Spanned) text;
            Object[] objects = spannedString.getSpans(0, text.length(), Object.class);
            if (objects.length > 0) {
                setOnTouchListener(new LinkTouchListener());
            }
        }
        super.setText(text, type);
    }

    /**
     * Returns without redrawing when no span accepts a colour; otherwise it sets each span's
     * colour and calls postInvalidate, because the text itself is not set again.
     */
    public final void setSpanColor(boolean whiteSpan) {
        int linkColor = ContextCompat.getColor(getContext(), whiteSpan ? R.color.white : R.color.text_link_darker_blue);
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            FeedTextUtil.ColorSettable[] spans = spanned.getSpans(0, spanned.length(), FeedTextUtil.ColorSettable.class);
            if (spans.length == 0) {
                return;
            }
            for (FeedTextUtil.ColorSettable cs : spans) {
                cs.setColor(linkColor);
            }
            postInvalidate();
        }
    }

    @Override
    public final void setTextSizeDp(int unit, int size) {
        super.setTextSize(unit, size);
    }

}
