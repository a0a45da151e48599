/*
 * Brick that answers isTripleBrick with true and keeps the bricks for the second and third
 * columns.
 */
package flipboard.model;

/**
 * A brick drawn in a row of three with the bricks of the next two sections.
 */
public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
