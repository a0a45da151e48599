/*
 * An EditText for search input that applies a named typeface from layout attributes and can show a
 * clear icon at its right end while it holds text. A text watcher calls updateClearVisibility on
 * every change, which adds or removes the right compound drawable. showClearIcon loads the normal
 * and pressed icons once, on first use. The view registers itself as its own touch listener, so
 * onTouch sees each touch first: a down on the icon shows the pressed icon and any other action
 * there clears the text. Every event is then forwarded to the listener stored by
 * setOnTouchListener.
 */
package flipboard.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

public class FLSearchEditText extends EditText implements View.OnTouchListener, FLTextView2 {


    private Drawable clearDrawable;
    private Drawable clearDownDrawable;
    /**
     * Gap in pixels between the text and the clear icon, also used to widen the vertical touch
     * band in onTouch; it is computed from 11dp at construction, so it scales with screen density.
     */
    final int clearPadding = ScreenUtil.dpToPx(11.0F, getContext());
    /**
     * Picks one of two drawable sets for the clear icon; it is read from the second styled
     * attribute array and stays false when no attributes are given.
     */
    private boolean useInputStyle;
    /**
     * Gate for all clear-icon logic in updateClearVisibility; it stays false for views built in
     * code without attributes.
     */
    private boolean showClearButton;

    /**
     * Outside listener kept by the overridden setOnTouchListener and called at the end of onTouch,
     * because the view's real listener slot holds this view itself.
     */
    private View.OnTouchListener touchListener;

    public FLSearchEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private OnKeyboardCloseListener keyBoardCloseListener;

    public static abstract interface OnKeyboardCloseListener {
    }

    public void setKeyBoardCloseListener(OnKeyboardCloseListener onCloseListener) {
        keyBoardCloseListener = onCloseListener;
    }

    private void init(Context context, AttributeSet attrs) {
        ScreenUtil.adjustPaint(getPaint());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    AppAttrs.Styleable.FLTextView);
            // Index 0 of the FLTextView styleable holds a typeface name; when it is absent, the
            // android textStyle attribute is read instead, where the two listed values map to bold
            // and anything else to normal.
            String style = a.getString(0);
            if (style == null) {
                style = "normal";
                if (attrs != null) {
                    String typefaceId = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                    if ("0x1".equals(typefaceId))
                        style = "bold";
                    else if ("0x3".equals(typefaceId))
                        style = "bold";
                }
            }
            // The typeface lookup is skipped in the layout editor preview, so the preview never
            // goes through the app-wide manager singleton.
            if (!isInEditMode()) {
                Typeface typeface = FlipboardManager.getInstance().getTypefaceByName(style);
                setTypeface(typeface);
            }

            a.recycle();

            // Second styleable: index 0 chooses the input-style icons and index 1 turns on the
            // clear button; both default to false.
            a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.FLEditText);
            useInputStyle = a.getBoolean(0, false);
            showClearButton = a.getBoolean(1, false);
            a.recycle();
        }

        // Every text change re-checks the icon, so typing the first character shows it and
        // deleting the last one hides it.
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                updateClearVisibility();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // Calls the super setter directly because the override below only stores an outside
        // listener; this line is what makes the view receive its own touches.
        super.setOnTouchListener(this);
        // Sets the icon state for whatever text is present at construction.
        updateClearVisibility();
        // When no IME action id is set, labels the keyboard action key with the search title
        // string and gives it the search action id.
        if (this.getImeActionId() == EditorInfo.IME_NULL) {
            this.setImeActionLabel(getResources().getString(R.string.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    public final void setTextSizeDp(int unit, int size) {
        // Converts size in the given unit to pixels, then passes it to setTextSize as raw pixels.
        float px = TypedValue.applyDimension(unit, (float) size, getContext().getResources().getDisplayMetrics());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * Both drawables get square bounds sized by the normal icon's intrinsic height, so the pressed
     * icon covers the same area; for example, a 48px tall icon gives bounds 0,0,48,48 for both.
     */
    private void showClearIcon(boolean down) {
        if (clearDrawable == null) {
            clearDrawable = ResourcesCompat.getDrawable(getResources(), useInputStyle ? R.drawable.input_clear : R.drawable.icon_clear, null);
            int minHeight = clearDrawable.getIntrinsicHeight();

            clearDrawable.setBounds(0, 0, minHeight, minHeight);
            clearDownDrawable = ResourcesCompat.getDrawable(getResources(), useInputStyle ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
            clearDownDrawable.setBounds(0, 0, minHeight, minHeight);
        }

        // Keeps the left, top and bottom drawables and replaces only the right slot, index 2.
        setCompoundDrawablePadding(clearPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], down ? clearDownDrawable : clearDrawable, drawables[3]);
    }

    /**
     * Removes the right drawable when the text is empty and otherwise shows the unpressed icon,
     * which also restores it after a press; it does nothing when showClearButton is false.
     */
    final void updateClearVisibility() {
        if (showClearButton) {
            String text = getText().toString();
            if (text.equals("")) {
                Drawable[] drawables = getCompoundDrawables();
                setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            } else {
                showClearIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Does not replace the view's real listener; the stored listener is called from onTouch.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        // Any right drawable is treated as the clear icon, and the hit area is sized from
        // clearDrawable.
        if (getCompoundDrawables()[2] != null) {
            // touch lies on the clear icon
            if (event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth() &&
                    event.getY() > ((getHeight() - clearDrawable.getIntrinsicHeight() - clearPadding) / 2) &&
                    event.getY() < ((getHeight() + clearDrawable.getIntrinsicHeight() + clearPadding) / 2)) {
                // The hit area is x beyond the width minus right padding minus the icon width, and
                // y inside a vertically centred band of icon height plus clearPadding; with a
                // height of 100, an icon of 48 and padding of 30, y must lie between 11 and 89. A
                // down shows the pressed icon, and any other action clears the text, which hides
                // the icon through the watcher.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showClearIcon(true);
                } else {
                    setText("");
                }
            }
        }

        // The outside listener still receives every event, including touches on the icon, and its
        // result is what this method returns.
        if (touchListener != null) {
            consumed = consumed || touchListener.onTouch(v, event);
        }
        return consumed;
    }
}
