/*
 * Fires the clickable span under a touch on an FLTextView: the touch point is mapped into the text
 * layout to find a character offset, and the first span there is clicked on release.
 */
package flipboard.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import flipboard.gui.FLTextView;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;

/**
 * Dispatches touches on clickable spans of a text view.
 */
public final class LinkTouchListener implements View.OnTouchListener {

    @SuppressWarnings("ConstantConditions") @Override
    public final boolean onTouch(View v, MotionEvent event){
        CharSequence text = ((FLTextView)v).getText();
        // The text is wrapped as a Spannable so spans can be queried whatever CharSequence type
        // the view holds.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        FLTextView widget = (FLTextView) v;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            try {
                // Subtracting padding and adding scroll turns view coordinates into layout
                // coordinates; a failure is reported and the raw coordinates are used.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
            } catch (Exception e) {
                e.printStackTrace();
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "exception_in_spannable_touch");
            }

            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = spannable.getSpans(offset, offset, ClickableSpan.class);
                // Both DOWN and UP over a span are consumed so the UP reaches this listener, but
                // only UP clicks; other actions and touches off a span return false.
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
