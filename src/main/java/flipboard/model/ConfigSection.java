/*
 * Holds a guide section's feed type, group subhead, author and optional brick layout; getItemType
 * returns 4, the guide section row type.
 */
package flipboard.model;

/**
 * A section listed in the content guide, optionally drawn as an image brick.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    /**
     * Text of the group the section belongs to, shown above it.
     */
    public String subhead;
    public Author author;
    public ConfigBrick brick;

    @Override
    public int getItemType() {
        return 4;
    }
}
