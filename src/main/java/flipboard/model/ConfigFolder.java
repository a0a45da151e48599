/*
 * A guide folder whose sections become its children lazily. The constructor starts children empty
 * so rows can be put in front. The first getChildren call appends the parsed sections after those
 * rows, once. isGroup matches the folder to a group id.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the content guide: a group of sections, opened as its own list.
 */
public class ConfigFolder extends ContentDrawerListItemBase {
    public String groupid;
    public String remoteid;
    /**
     * Title shown above the folder's list when it is opened; the folder title is used without it.
     */
    public String categoryTitle;
    public List<ConfigSection> sections;

    /**
     * Whether the folder's sections have been added to its children yet.
     */
    private transient boolean sectionsAdded;

    public ConfigFolder() {
        // Rows may be put in front of the sections before the children are first read.
        children = new ArrayList<>();
    }

    /**
     * The argument's equals is called, so a null argument throws a NullPointerException, while a
     * null groupid field just gives false.
     */
    public boolean isGroup(String groupid) {
        return groupid.equals(this.groupid);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The flag is set before the null check, so a folder without sections also counts as done,
        // and sections assigned after the first call are never appended. Example: one row put in
        // front and two sections give [row, section1, section2].
        if (!sectionsAdded) {
            sectionsAdded = true;
            if (sections != null) {
                children.addAll(sections);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
