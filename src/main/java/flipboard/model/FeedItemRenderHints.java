/*
 * Carries display hints for a feed item: a preferred layout style, matched against the three
 * constants, plus header background color, subtitle and header image.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FeedItemRenderHints extends BaseModel {
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";

    public String preferredLayoutStyle;
    public String headerBackgroundColor = "000000";
    public String subtitle;
    public Image headerImage;
}
