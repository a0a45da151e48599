package flipboard.gui;

/**
 * Abstracts common elements of the {@link flipboard.gui.FLTextView} / {@link android.widget.TextView} API (and other text view like things)
 */
public interface FLTextView2 {

    /**
     * Apart from setTextSizeDp, these signatures match TextView's own methods.
     */
    public void setText(CharSequence text);

    public CharSequence getText();

    public void setVisibility(int visibility);

    public void setShadowLayer(float radius, float dx, float dy, int color);

    public void setTextColor(int linkTextColor);

    public float getTextSize();

    public void setTextSizeDp(int unit, int size);
}
