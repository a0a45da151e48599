package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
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

/**
 * A button that lays out an optional icon and a text label, and can swap both for a loading
 * indicator with its own text.
 */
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
    Drawable backgroundDrawable;
    int textColor;
    int tintColor;
    int iconTintColor;
    boolean centerIconAndText = false;

    public IconButton(Context context) {
        super(context);
        initView(context);
    }

    public IconButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
        applyAttributes(attributeSet);
    }

    public IconButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView(context);
        applyAttributes(attributeSet);
    }

    public IconButton(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
        initView(context);
        applyAttributes(attributeSet);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, AppAttrs.Styleable.IconButton);
        // Index 5 is the tint colour. A transparent default counts as zero, so updateBackground
        // leaves the background untinted.
        this.tintColor = obtainStyledAttributes.getColor(5, ContextCompat.getColor(getContext(), android.R.color.transparent));
        this.centerIconAndText = obtainStyledAttributes.getBoolean(6, this.centerIconAndText);
        boolean z = obtainStyledAttributes.getBoolean(4, false);
        Drawable drawable = obtainStyledAttributes.getDrawable(2);
        String string = obtainStyledAttributes.getString(3);
        this.iconTintColor = obtainStyledAttributes.getColor(8, ContextCompat.getColor(getContext(), R.color.rich_item_white_pressed_color));
        this.textColor = obtainStyledAttributes.getColor(1, ContextCompat.getColor(getContext(), R.color.white));
        // A value of -1 means no text size was given, so the label keeps its own size.
        int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, -1);
        String string2 = obtainStyledAttributes.getString(7);
        // With no font name given, "normal" is passed to the typeface lookup.
        if (string2 == null) {
            string2 = "normal";
        }
        // The styled attributes are recycled before any of the values read from them are used.
        obtainStyledAttributes.recycle();
        updateBackground();
        setIcon(drawable);
        setText(string);
        setTextColor(this.textColor);
        if (dimensionPixelSize != -1) {
            this.textView.setTextSize(0, dimensionPixelSize);
        }
        this.textView.setAllCaps(z);
        // In edit mode the method returns before the FlipboardManager lookup, so the typeface is
        // never set there.
        if (isInEditMode()) {
            return;
        }
        this.textView.setTypeface(FlipboardManager.getInstance().getTypefaceByName(string2));
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this);
        ButterKnife.bind(this);
        // SRC_IN turns the spinner's indeterminate drawable solid white whatever its own colours
        // are.
        this.loadingIndicatorView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Rebuilds the shown background from backgroundDrawable. The tint applies only when tintColor
     * is non-zero, and the ripple always uses iconTintColor.
     */
    private void updateBackground() {
        Drawable drawable = this.backgroundDrawable;
        if (this.tintColor != 0) {
            drawable = ColorUtils.tint(drawable, this.tintColor);
        }
        Drawable withRippleBackground = ColorUtils.withRippleBackground(drawable, this.iconTintColor);
        if (Build.VERSION.SDK_INT < 21) {
            // Older platforms drop the padding when the background changes
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            // super.setBackground is used because this class overrides setBackground to only store
            // the drawable and call back here.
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
        // Visibility 8 is GONE and 0 is VISIBLE. This reverses showLoading and makes the button
        // clickable again.
        this.loadingViewGroup.setVisibility(8);
        this.iconImageView.setVisibility(0);
        this.textView.setVisibility(0);
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = (i3 - i) - getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = (i4 - i2) - getPaddingBottom();
        if (this.centerIconAndText) {
            // Centers the icon plus text as one block. For example, 200 px of inner width with a
            // 24 px icon and 96 px of text gives (200 − 120) / 2 = 40. This offset is measured
            // from the padded edge, so paddingLeft is added to make it an absolute left.
            int iconLeft = paddingLeft + ((paddingRight - paddingLeft) - (getOuterWidth(this.iconImageView) + getOuterWidth(this.textView))) / 2;
            // layoutLeftToRight returns the width it used, so the text starts right after the
            // icon.
            int textLeft = iconLeft + layoutLeftToRight(this.iconImageView, iconLeft, paddingTop, paddingBottom, 16);
            layoutLeftToRight(this.textView, textLeft, paddingTop, paddingBottom, 16);
        } else {
            layoutLeftToRight(this.iconImageView, paddingLeft, paddingTop, paddingBottom, 16);
            // Text is centered across the whole padded area, which the doubled icon width reserved
            // in onMeasure keeps clear of the icon.
            layoutCentered(this.textView, paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        layoutCentered(this.loadingViewGroup, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int i3;
        measureChildNoPadding(this.iconImageView, i, i2);
        int outerWidth = getOuterWidth(this.iconImageView);
        if (this.centerIconAndText) {
            i3 = outerWidth;
        } else {
            // Reserve the icon's width on both sides so the text stays centered
            i3 = outerWidth * 2;
        }
        // i3 is passed as the width already used, so the text is measured in what is left after
        // the icon reservation.
        measureChildWithMargins(this.textView, i, i3, i2, 0);
        measureChildNoPadding(this.loadingViewGroup, i, i2);
        int outerWidth2 = i3 + getOuterWidth(this.textView) + getPaddingLeft() + getPaddingRight();
        // The loading group is not counted in the size, so long loading text can be clipped.
        int outerHeight = Math.max(getOuterHeight(this.iconImageView), getOuterHeight(this.textView)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(outerWidth2, i), resolveSize(outerHeight, i2));
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Setting the same drawable again does not rebuild the tint and ripple.
        if (this.backgroundDrawable != drawable) {
            this.backgroundDrawable = drawable;
            updateBackground();
        }
    }

    public void setCenterIconAndTextTogether(boolean z) {
        if (this.centerIconAndText != z) {
            this.centerIconAndText = z;
            requestLayout();
        }
    }

    public void setIcon(Drawable drawable) {
        this.iconImageView.setImageDrawable(drawable);
        // A null drawable hides the icon (GONE). In that case the icon adds nothing to the
        // measured width reservation.
        this.iconImageView.setVisibility(drawable == null ? 8 : 0);
    }

    public void setText(int i) {
        this.textView.setText(i);
    }

    public void setTextColor(int i) {
        this.textView.setTextColor(i);
    }

    /**
     * Disables clicks and replaces the icon and text with the loading group. Call hideLoading to
     * restore them.
     */
    public final void showLoading(CharSequence charSequence) {
        setClickable(false);
        this.iconImageView.setVisibility(8);
        this.textView.setVisibility(8);
        this.loadingViewGroup.setVisibility(0);
        ScreenUtil.setText(this.loadingTextView, charSequence);
    }

    public void setText(CharSequence charSequence) {
        this.textView.setText(charSequence);
    }
}
