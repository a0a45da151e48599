/*
 * Brick that answers isDualBrick with true and keeps its partner's brick in childBrick.
 */
package flipboard.model;

/**
 * A brick drawn side by side with the brick of the next section.
 */
public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
