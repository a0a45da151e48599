/*
 * Holds a page's position among the pages of its group item. SectionPaginator passes it to
 * AdManager when asking where an ad may go.
 */
package flipboard.gui.section;

/**
 * Where a page sits among the pages built from one group (franchise) item: pageIndex of pageCount.
 * AdManager places ads only after the last page of such a group.
 */
public final class Group {
    public final int pageIndex;
    public final int pageCount;

    public Group(int pageIndex, int pageCount) {
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }
}
