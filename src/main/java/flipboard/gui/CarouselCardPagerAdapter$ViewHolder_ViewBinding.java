/*
 * Binds the four view fields of a carousel card ViewHolder by looking up required child views by
 * id in a source view, and clears them again on unbind. The binding keeps its target only until
 * unbind runs once.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class CarouselCardPagerAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CarouselCardPagerAdapter.ViewHolder target;

    public CarouselCardPagerAdapter$ViewHolder_ViewBinding(CarouselCardPagerAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup must find a view of the stated type, so a missing id or a wrong type fails
        // here instead of leaving a null field. The quoted text names that field in the failure
        // message.
        target.carouselCardImageView = Utils.findRequiredViewAsType(source, R.id.brickImage, "field 'carouselCardImageView'", FLMediaView.class);
        target.carouselCardTitleTextView = Utils.findRequiredViewAsType(source, R.id.brickTitle, "field 'carouselCardTitleTextView'", FLStaticTextView.class);
        target.carouselCardSubheadTextView = Utils.findRequiredViewAsType(source, R.id.brickAuthor, "field 'carouselCardSubheadTextView'", FLStaticTextView.class);
        target.gradient = Utils.findRequiredView(source, R.id.brick_gradient, "field 'gradient'");
    }

    @Override
    public void unbind() {
        CarouselCardPagerAdapter.ViewHolder target = this.target;
        // A second unbind call throws, because the first call nulls the target reference below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.carouselCardImageView = null;
        target.carouselCardTitleTextView = null;
        target.carouselCardSubheadTextView = null;
        target.gradient = null;
    }
}
