/*
 * Holds one brick's layout flags, size, image URLs and section, with a largest-first image pick
 * and a whole-brick copy.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class ConfigBrick extends BaseModel {
    @Deprecated
    public String imageURL;

    public boolean showTitle;

    public boolean showAuthor;

    public boolean showAddButton;

    public int perRow;

    public int width;

    public int height;

    public String smallURL;

    public String mediumURL;

    public String largeURL;

    public ConfigSection section;

    /**
     * Fixed at false in this class, as is isTripleBrick.
     */
    public boolean isDualBrick() {
        return false;
    }

    public boolean isTripleBrick() {
        return false;
    }

    public String getImageURL() {
        //request photo URLs in order of descending image size
        if (largeURL != null) return largeURL;
        if (mediumURL != null) return mediumURL;
        if (smallURL != null) return smallURL;
        // The deprecated imageURL is used only when all three sized URLs are null, and null is
        // returned if it is null too.
        return imageURL;
    }

    /**
     * Takes over the layout, images and section of the given brick.
     */
    public void setBrick(ConfigBrick brick) {
        imageURL = brick.imageURL;
        showTitle = brick.showTitle;
        showAuthor = brick.showAuthor;
        showAddButton = brick.showAddButton;
        perRow = brick.perRow;
        width = brick.width;
        height = brick.height;
        smallURL = brick.smallURL;
        mediumURL = brick.mediumURL;
        largeURL = brick.largeURL;
        // section is assigned by reference, so both bricks then share one ConfigSection object.
        section = brick.section;
    }
}
