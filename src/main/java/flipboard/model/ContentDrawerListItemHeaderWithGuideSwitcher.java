/*
 * Header row that also holds the drawer item for the edition switcher; getItemType returns 13.
 */
package flipboard.model;

/**
 * A header row that also shows the current content guide edition, which can be tapped to switch
 * editions.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public ContentDrawerListItem guideSwitcherItem;

    @Override
    public int getItemType() {
        return 13;
    }
}
