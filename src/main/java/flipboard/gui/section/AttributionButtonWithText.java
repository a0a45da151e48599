/*
 * A compound button that pairs a tinted icon with a count label. After inflation it looks up its
 * two children. applyAttribution picks a reply, like, share or flip icon from the style and tints
 * the icon and text from the checked and inverted flags. setNumber shows or hides the count. Both
 * public methods use the children found in onFinishInflate, so they must only be called after
 * inflation has finished.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.util.FlipboardUtils;

public class AttributionButtonWithText extends LinearLayout {
    public FLChameleonImageView imageView;

    public FLStaticTextView textView;

    // Icon kinds accepted by applyAttribution.
    public static final class IconStyle {
        public static final int styleFirst = 1;
        public static final int styleSecond = 2;
        public static final int styleThird = 3;
        public static final int styleFourth = 4;

        /**
         * The array is private and values() returns a clone, so callers can read the accepted
         * styles but cannot change the shared set.
         */
        private static final int[] allValues = new int[] { styleFirst, styleSecond, styleThird, styleFourth };

        /**
         * Returns a fresh copy on every call, for example {1, 2, 3, 4}; changing the returned
         * array has no effect on later calls.
         */
        public static int[] values() {
            return allValues.clone();
        }
    }

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (FLChameleonImageView) findViewById(R.id.image);
        textView = (FLStaticTextView) findViewById(R.id.text);
    }

    public final void applyAttribution(ConfigService service, int style, boolean checked, boolean inverted) {
        // A style outside 1..4 matches no case, so the icon keeps the image it already had, while
        // the tinting below still runs.
        switch (style) {
        case IconStyle.styleFirst:
            imageView.setImageResource(FlipboardUtils.getSocialReplyIcon(service));
            break;
        case IconStyle.styleSecond:
            imageView.setImageResource(FlipboardUtils.getSocialLikeIcon(service));
            break;
        case IconStyle.styleThird:
            imageView.setImageResource(FlipboardUtils.getSocialShareIcon(service));
            break;
        case IconStyle.styleFourth:
            imageView.setImageResource(FlipboardUtils.getSocialFlipIcon());
            break;
        }

        FlipboardUtils.styleChameleonView(imageView, inverted, checked);
        // Checked wins over inverted, so a checked button stays brand red even on an inverted
        // background; white and the grey attribution color apply only when unchecked.
        if (checked) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.brand_red));
        } else if (inverted) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
        }
    }

    public void setNumber(int number) {
        // Zero and negative counts use GONE, so the label takes no space; for example 0 hides it
        // and 5 shows "5".
        if (number > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(number));
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
