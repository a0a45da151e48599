/*
 * Carries the sections that a carousel row shows; getItemType returns 14, so the drawer draws the
 * row as a carousel.
 */
package flipboard.model;

import java.util.List;

/**
 * A drawer row that shows the given sections as a carousel of cards.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }
}
