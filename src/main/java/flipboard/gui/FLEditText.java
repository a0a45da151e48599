/*
 * Extends a Material-style edit text with a font chosen from XML attributes, an optional clear
 * button shown as the right compound drawable, and showing the soft keyboard on focus. Each
 * constructor runs init, which reads the attributes and installs an internal focus listener, a
 * text watcher and the view itself as touch listener. A caller's focus listener is only stored,
 * and the internal listener forwards to it after handling the keyboard. Touching the icon area
 * shows the pressed icon on down and empties the text on any other action; the watcher then
 * removes the icon again. isValid runs the attached validators on the current text.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

import java.util.Iterator;

public class FLEditText extends MaterialEditText implements View.OnTouchListener, TextSizeable {
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private View.OnFocusChangeListener focusChangeListener;
    // Set when focus arrives before the window has focus; the keyboard is shown once it does.
    private boolean pendingShowKeyboard = false;
    /**
     * 11 dp in pixels, used both as the gap before the clear icon and as extra height added to the
     * clear icon's touch band.
     */
    final int iconPadding = ScreenUtil.dpToPx(11.0f, getContext());
    private boolean showClearButton;

    public FLEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public FLEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attr) {
        // In the layout editor nothing below runs, so there is no custom typeface, no listeners
        // and no clear icon.
        if (!isInEditMode()) {
            ScreenUtil.setupPaint(getPaint());
            if (attr != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attr, AppAttrs.Styleable.FLTextView);
                // Index 0 of the FLTextView styleable is the font name. Without it, the raw
                // android:textStyle value decides: "0x1" (bold) or "0x3" (bold|italic) selects
                // "bold", and anything else, including no value, selects "normal".
                String fontName = typedArray.getString(0);
                if (fontName == null) {
                    fontName = "normal";
                    String attributeValue = attr.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                    if (attributeValue != null && (attributeValue.equals("0x1") || attributeValue.equals("0x3"))) {
                        fontName = "bold";
                    }
                }
                setTypeface(FlipboardManager.getInstance().getTypefaceByName(fontName));
                typedArray.recycle();
                TypedArray editTextAttributes = context.obtainStyledAttributes(attr, AppAttrs.Styleable.FLEditText);
                // Indexes 1 and 2 are the clear-button and underline flags, both false by default,
                // so the underline stays hidden unless it is asked for.
                this.showClearButton = editTextAttributes.getBoolean(1, false);
                boolean showUnderline = editTextAttributes.getBoolean(2, false);
                editTextAttributes.recycle();
                setHideUnderline(!showUnderline);
            }
            // This must go through super because the override below only stores the listener;
            // calling the override here would drop this internal listener.
            super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // The keyboard can only be shown while the window has focus, so otherwise
                        // the request is kept in pendingShowKeyboard and served by
                        // onWindowFocusChanged.
                        if (FLEditText.this.hasWindowFocus()) {
                            ScreenUtil.showSoftKeyboard(view.getContext(), view, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            FLEditText.this.pendingShowKeyboard = true;
                        }
                    }
                    if (FLEditText.this.focusChangeListener != null) {
                        FLEditText.this.focusChangeListener.onFocusChange(view, hasFocus);
                    }
                }
            });
            addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                }

                @Override
                public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    FLEditText.this.refreshClearIcon();
                }
            });
            // A later setOnTouchListener call by a caller would replace this and stop the clear
            // button from working.
            setOnTouchListener(this);
            // Run once at construction so text that is already present gets the icon.
            refreshClearIcon();
            setAccentTypeface(FlipboardManager.getInstance().getNormalTypeface());
        }
    }

    /**
     * Stores only; the internal listener calls it after the keyboard handling. In edit mode no
     * internal listener exists, so the stored listener is never called.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.focusChangeListener = onFocusChangeListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared after one use, so each pending request shows the keyboard once.
        if (this.pendingShowKeyboard && hasFocus) {
            ScreenUtil.showSoftKeyboard(getContext(), this, InputMethodManager.SHOW_IMPLICIT);
            this.pendingShowKeyboard = false;
        }
    }

    /**
     * For example, TypedValue.COMPLEX_UNIT_DIP with size 16 on a display of density 2.0 gives 32
     * px.
     */
    @Override
    public final void setTextSizeInUnit(int unit, int size) {
        // The size is first turned into pixels for the given unit and then passed to setTextSize
        // as raw pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, (float) size, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Both drawables are loaded on first use and reused. Both get square bounds sized by the
     * normal icon's intrinsic height, so the pressed icon fills the same box. The left, top and
     * bottom drawables are kept and only the right one is replaced.
     */
    private void showClearIcon(boolean pressed) {
        if (this.clearIcon == null) {
            this.clearIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_clear, null);
            int intrinsicHeight = this.clearIcon.getIntrinsicHeight();
            this.clearIcon.setBounds(0, 0, intrinsicHeight, intrinsicHeight);
            this.clearIconPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_clear_down, null);
            this.clearIconPressed.setBounds(0, 0, intrinsicHeight, intrinsicHeight);
        }
        setCompoundDrawablePadding(this.iconPadding);
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], pressed ? this.clearIconPressed : this.clearIcon, getCompoundDrawables()[3]);
    }

    /**
     * Does nothing unless the clear button was enabled in XML. Empty text removes the right
     * drawable; any other text shows the unpressed icon. Because it runs on each text change,
     * typing after a press also resets the icon.
     */
    final void refreshClearIcon() {
        if (this.showClearButton) {
            if (getText().toString().equals("")) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            } else {
                showClearIcon(false);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The hit area is everything right of width minus right padding minus icon width, inside a
        // vertical band of icon height plus iconPadding centred on the view. Example: height 100,
        // icon 48, padding 22 gives (100-48-22)/2 = 15 and (100+48+22)/2 = 85, so y must be
        // strictly between 15 and 85.
        if (!(getCompoundDrawables()[2] == null || this.clearIcon == null || motionEvent.getX() <= ((float) ((getWidth() - getPaddingRight()) - this.clearIcon.getIntrinsicWidth())) || motionEvent.getY() <= ((float) (((getHeight() - this.clearIcon.getIntrinsicHeight()) - this.iconPadding) / 2)) || motionEvent.getY() >= ((float) (((getHeight() + this.clearIcon.getIntrinsicHeight()) + this.iconPadding) / 2)))) {
            // Down shows the pressed icon. Any other action in the area clears the text, including
            // move and cancel.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                showClearIcon(true);
            } else {
                setText("");
            }
        }
        // Always false, so the normal edit text handling (focus, cursor) still receives every
        // event.
        return false;
    }

    /**
     * True when no validators are set or the list is empty. Otherwise the loop stops at the first
     * validator that fails. Each validator gets the text and whether its length is zero.
     */
    public boolean isValid() {
        boolean valid = true;
        if (!(getValidators() == null || getValidators().isEmpty())) {
            CharSequence text = getText();
            boolean isEmpty = text.length() == 0;
            Iterator<METValidator> iterator = getValidators().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                } else if (!iterator.next().isValid(text, isEmpty)) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }
}
