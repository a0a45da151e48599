package flipboard.model;

/**
 * A brick drawn in a row of three with the bricks of the next two sections.
 */
public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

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
    public boolean isTripleBrick() {
        return true;
    }
}
