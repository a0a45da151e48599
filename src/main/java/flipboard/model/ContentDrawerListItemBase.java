/*
 * Supplies default behavior for content-drawer list items. Title, description, icon and the
 * invisibility flag live in fields, and most other interface methods return fixed defaults that
 * subclasses override. getName and setName delegate to the title accessors, so name and title are
 * one value.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String description;
    public String icon;
    /**
     * Transient, so it is left out of serialization; it is read and written through isInvisible
     * and setIsInvisible.
     */
    public transient boolean invisible;
    public transient boolean clipRound = false;
    public String title;

    @Override
    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf stores a null argument as the text "null", so title is never null after
        // this setter runs.
        this.title = String.valueOf(title);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean isFolder() {
        // A subclass becomes a folder by overriding getChildren to return any non-null list, even
        // an empty one.
        return (getChildren() != null);
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    public transient List<ContentDrawerListItem> children;

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        invisible = isInvisible;
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public boolean canEdit() {
        return true;
    }
}
