/*
 * A ClickableSpan that passes clicks to an optional listener, ignoring them when it is null, and
 * draws its text with no underline.
 */
package flipboard.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Simple clickable span implementation.
 */
public final class LinkSpan extends ClickableSpan {
    final View.OnClickListener listener;

    public LinkSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Since super is not called, ClickableSpan's default link color is not applied either, so
        // the text keeps its normal color.
        ds.setUnderlineText(false);
    }
}
