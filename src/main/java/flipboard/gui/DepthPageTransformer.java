/*
 * Cancels the pager's horizontal movement so each page stays in place, and cross-fades pages
 * instead. A page's alpha is 1 minus its distance from the center, reaching 0 once it is a full
 * page away.
 */
package flipboard.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public final void transformPage(View view, float position) {
        // Shifting by width times -position holds the page at its resting x.
        view.setTranslationX(view.getWidth() * -position);
        if (position <= -1.0f || position >= 1.0f) {
            view.setAlpha(0.0f);
        } else if (position == 0) {
            view.setAlpha(1.0f);
        } else {
            // position is between -1.0F & 0.0F OR 0.0F & 1.0F
            view.setAlpha(1.0f - Math.abs(position));
        }
    }
}
