package flipboard.model;

/**
 * A brick drawn side by side with the brick of the next section.
 */
public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;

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
        section = brick.section;
    }

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
