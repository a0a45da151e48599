/*
 * Pairs a cover contributor's display name with an optional avatar image, both set once in the
 * constructor.
 */
package flipboard.gui.section.cover;

import flipboard.model.Image;

/**
 * A person named on a section cover, in its byline and its face pile.
 */
public class Contributor {
    public final String name;
    /**
     * The author image; null when the author has none.
     */
    public final Image avatar;

    public Contributor(String name, Image avatar) {
        this.name = name;
        this.avatar = avatar;
    }
}
