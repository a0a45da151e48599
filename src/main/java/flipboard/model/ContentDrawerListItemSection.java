/*
 * Base for rows that stand for a section. It keeps the section's id, image and service, answers
 * getService from the service field, and leaves getItemType to subclasses.
 */
package flipboard.model;

/**
 * A drawer item that stands for a section (feed) which can be opened or followed.
 */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    /**
     * The section's remote id; the server sends it as a string or a number.
     */
    public Object remoteid;
    public String imageURL;
    public String service;

    @Override
    public String getService() {
        return service;
    }
}
