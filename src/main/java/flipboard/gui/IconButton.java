/*
 * A button that shows an optional icon and a text label, and can swap both for a loading spinner
 * with its own text. It inflates its children into itself and binds them with ButterKnife. Styled
 * attributes then set the text, icon, colours, size, font and background. The background passed in
 * is stored as given, and what is drawn is a tinted, ripple-wrapped copy that updateBackground
 * rebuilds. onMeasure reserves room for the icon, and onLayout either pins the icon on the left
 * with the text centred, or centres icon and text together. showLoading and hideLoading switch
 * which children are visible and whether the button is clickable.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.ScreenUtil;

public class IconButton extends BaseViewGroup {

    @BindView(R.id.icon_button_icon)
    ImageView iconImageView;

    @BindView(R.id.icon_button_loading_indicator)
    ProgressBar loadingIndicatorView;

    @BindView(R.id.icon_button_loading_text)
    TextView loadingTextView;

    @BindView(R.id.icon_button_loading_viewgroup)
    View loadingViewGroup;

    @BindView(R.id.icon_button_text)
    TextView textView;
    /**
     * The background exactly as it was given to setBackground. getBackground returns this one,
     * while the view draws the wrapped copy made by updateBackground.
     */
    Drawable backgroundDrawable;
    int textColor;
    /**
     * A value of 0 means updateBackground tints nothing.
     */
    int tintColor;
    int iconTintColor;
    /**
     * When false, the icon sits at the left padding and the text is centred across the whole
     * button. When true, icon and text are centred side by side as one block.
     */
    boolean centerIconAndText = false;

    public IconButton(Context context) {
        super(context);
        initView(context);
    }

    public IconButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
        // initView has to run first, because applyAttributes writes to the views that it binds.
        applyAttributes(attributeSet);
    }

    public IconButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
        applyAttributes(attributeSet);
    }

    public IconButton(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initView(context);
        applyAttributes(attributeSet);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, AppAttrs.Styleable.IconButton);
        // The default is transparent, which is 0, so the background stays untinted unless this
        // attribute is set.
        this.tintColor = attributes.getColor(5, ContextCompat.getColor(getContext(), android.R.color.transparent));
        this.centerIconAndText = attributes.getBoolean(6, this.centerIconAndText);
        boolean allCaps = attributes.getBoolean(4, false);
        Drawable drawable = attributes.getDrawable(2);
        String text = attributes.getString(3);
        this.iconTintColor = attributes.getColor(8, ContextCompat.getColor(getContext(), R.color.rich_item_white_pressed_color));
        this.textColor = attributes.getColor(1, ContextCompat.getColor(getContext(), R.color.white));
        // -1 marks an unset size, so the size from the inflated layout is kept.
        int textSize = attributes.getDimensionPixelSize(0, -1);
        String fontName = attributes.getString(7);
        if (fontName == null) {
            fontName = "normal";
        }
        attributes.recycle();
        // This is called only after tintColor and iconTintColor are read, because updateBackground
        // uses both of them.
        updateBackground();
        setIcon(drawable);
        setText(text);
        setTextColor(this.textColor);
        if (textSize != -1) {
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        this.textView.setAllCaps(allCaps);
        // In the layout editor preview, the typeface lookup through FlipboardManager is skipped.
        // Everything set above still applies.
        if (isInEditMode()) {
            return;
        }
        this.textView.setTypeface(FlipboardManager.getInstance().getTypefaceByName(fontName));
    }

    private void initView(Context context) {
        // Inflates into this view itself, so the icon, text and loading views become its direct
        // children. onMeasure and onLayout then place them.
        LayoutInflater.from(context).inflate(R.layout.icon_button, this);
        ButterKnife.bind(this);
        // SRC_IN colours the spinner's indeterminate drawable plain white.
        this.loadingIndicatorView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    private void updateBackground() {
        Drawable drawable = this.backgroundDrawable;
        if (this.tintColor != 0) {
            drawable = ColorUtils.tint(drawable, this.tintColor);
        }
        Drawable withRippleBackground = ColorUtils.withRippleBackground(drawable, this.iconTintColor);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Older platforms drop the padding when the background changes
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            // super.setBackground is used instead of this class's override, so backgroundDrawable
            // keeps the unwrapped drawable and no loop occurs.
            super.setBackground(withRippleBackground);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return;
        }
        super.setBackground(withRippleBackground);
    }

    @Override
    public Drawable getBackground() {
        return this.backgroundDrawable;
    }

    public final void hideLoading() {
        this.loadingViewGroup.setVisibility(View.GONE);
        this.iconImageView.setVisibility(View.VISIBLE);
        this.textView.setVisibility(View.VISIBLE);
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        // Right and bottom edges of the content area, in this view's own coordinates.
        int contentRight = (right - left) - getPaddingRight();
        int paddingTop = getPaddingTop();
        int contentBottom = (bottom - top) - getPaddingBottom();
        if (this.centerIconAndText) {
            // Centers the icon plus text as one block. For example, 200 px of inner width with a
            // 24 px icon and 96 px of text gives (200 − 120) / 2 = 40. This offset is measured
            // from the padded edge, so paddingLeft is added to make it an absolute left.
            int iconLeft = paddingLeft + ((contentRight - paddingLeft) - (getOuterWidth(this.iconImageView) + getOuterWidth(this.textView))) / 2;
            // The value that layoutLeftToRight returns for the icon is added to iconLeft, so the
            // text starts right after the icon.
            int textLeft = iconLeft + layoutLeftToRight(this.iconImageView, iconLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL);
            layoutLeftToRight(this.textView, textLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL);
        } else {
            // The text is centred across the full content width. It cannot run into the icon
            // because onMeasure subtracted the icon width on both sides before measuring it.
            layoutLeftToRight(this.iconImageView, paddingLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL);
            layoutCentered(this.textView, paddingLeft, paddingTop, contentRight, contentBottom);
        }
        // The loading group is centred over the whole content area in both modes. showLoading and
        // hideLoading keep it from showing at the same time as the icon and text.
        layoutCentered(this.loadingViewGroup, paddingLeft, paddingTop, contentRight, contentBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usedWidth;
        measureChildNoPadding(this.iconImageView, widthMeasureSpec, heightMeasureSpec);
        int iconWidth = getOuterWidth(this.iconImageView);
        if (this.centerIconAndText) {
            usedWidth = iconWidth;
        } else {
            // Reserve the icon's width on both sides so the text stays centered
            usedWidth = iconWidth * 2;
        }
        // usedWidth is passed as the width already used, so the text is measured in what is left after
        // the icon reservation.
        measureChildWithMargins(this.textView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0);
        measureChildNoPadding(this.loadingViewGroup, widthMeasureSpec, heightMeasureSpec);
        // For example, a 24 px icon in the normal mode reserves 48. Add 100 px of text and 8 px
        // padding on each side and the width is 164, before resolveSize fits it to the spec.
        int width = usedWidth + getOuterWidth(this.textView) + getPaddingLeft() + getPaddingRight();
        int height = Math.max(getOuterHeight(this.iconImageView), getOuterHeight(this.textView)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setBackground(Drawable drawable) {
        // This is an identity check, so passing the current drawable again does not re-tint or
        // re-wrap it.
        if (this.backgroundDrawable != drawable) {
            this.backgroundDrawable = drawable;
            updateBackground();
        }
    }

    public void setCenterIconAndTextTogether(boolean centerTogether) {
        if (this.centerIconAndText != centerTogether) {
            this.centerIconAndText = centerTogether;
            // Both onMeasure and onLayout read this flag, so a new measure and layout pass is
            // needed.
            requestLayout();
        }
    }

    public void setIcon(Drawable drawable) {
        this.iconImageView.setImageDrawable(drawable);
        // A null drawable hides the icon entirely instead of leaving an empty image.
        this.iconImageView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    public void setText(int resId) {
        this.textView.setText(resId);
    }

    public void setTextColor(int color) {
        this.textView.setTextColor(color);
    }

    public final void showLoading(CharSequence charSequence) {
        // Clicks are turned off while loading. hideLoading always sets clickable back to true,
        // whatever it was before.
        setClickable(false);
        this.iconImageView.setVisibility(View.GONE);
        this.textView.setVisibility(View.GONE);
        this.loadingViewGroup.setVisibility(View.VISIBLE);
        ScreenUtil.setText(this.loadingTextView, charSequence);
    }

    public void setText(CharSequence charSequence) {
        this.textView.setText(charSequence);
    }
}
