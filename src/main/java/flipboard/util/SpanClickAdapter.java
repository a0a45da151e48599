/*
 * Adapts a ClickableSpan into a View.OnClickListener, so a click on the view runs the span's click
 * with that view.
 */
package flipboard.util;

import android.text.style.ClickableSpan;
import android.view.View;

public final class SpanClickAdapter implements View.OnClickListener {
    final ClickableSpan span;

    public SpanClickAdapter(ClickableSpan span) {
        this.span = span;
    }

    @Override
    public final void onClick(View v) {
        span.onClick(v);
    }
}
