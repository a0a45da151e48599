/*
 * A Button that picks its typeface from FlipboardManager and, once attached, enlarges its touch
 * area through a TouchDelegate on its parent. The font name comes from the styled attribute at
 * index 0, or else from android:textStyle. The hit rectangle is grown by the button_hitPadding
 * dimension on every side.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

/**
 * Button with improved touch support by setting touch delegate on parent view
 *
 */
public class FLButton extends Button {
    public FLButton(Context context) {
        super(context, null);
        ScreenUtil.configurePaint(getPaint());
        setAllCaps(false);
        setTypeface(FlipboardManager.getInstance().getNormalTypeface());
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(attrs);
        ScreenUtil.configurePaint(getPaint());
    }

    public FLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTextStyle(attrs);
        ScreenUtil.configurePaint(getPaint());
    }

    /**
     * Resolution order: a font name from the FLTextView styleable, then "bold" for bold or
     * bold-italic textStyle, otherwise "normal".
     */
    private void applyTextStyle(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs,
                AppAttrs.Styleable.FLTextView);

        // The raw attribute string goes through Boolean.valueOf, so only the literal text "true"
        // in any case turns caps on; a missing attribute gives false.
        setAllCaps(Boolean.valueOf(attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "textAllCaps")));


        String name = array.getString(0);
        array.recycle();

        if (name == null) {
            name = "normal";
            String style = attrs
                    .getAttributeValue("http://schemas.android.com/apk/res/android",
                            "textStyle");
            // If text style is bold or bold italic
            if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                name = "bold";
            }
        }

        // Typeface lookup is skipped in the layout editor, where FlipboardManager is not used.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypefaceByName(name));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Add button to parent view delegate touch event
            if (View.class.isInstance(getParent())) {
                Resources resources = getResources();
                final int hitPadding = resources.getDimensionPixelSize(R.dimen.button_hitPadding);
                final FLButton button = this;
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Rect frame = new Rect();
                        button.getHitRect(frame);
                        // For example, a hit rect of (0, 0, 100, 40) with padding 10 becomes (-10,
                        // -10, 110, 50).
                        frame.right += hitPadding;
                        frame.left -= hitPadding;
                        frame.top -= hitPadding;
                        frame.bottom += hitPadding;
                        TouchDelegate touchDelegate = new TouchDelegate(frame, button);
                        View parent = (View) button.getParent();
                        // A view holds only one touch delegate, so this replaces any delegate set
                        // earlier on the same parent.
                        parent.setTouchDelegate(touchDelegate);
                    }
                });

            }
        }
    }
}
