package flipboard.toolbox.activation;

/**
 * A view (or helper) that does work only while it is active, e.g. while its page is the one
 * shown: playing, tracking visibility, animating.
 */
public interface Activatable {

    /**
     * Makes it active or inactive.
     *
     * @return whether it is active now (it may decline to become active)
     */
    boolean setActive(boolean active);
}
