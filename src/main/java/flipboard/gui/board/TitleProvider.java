/*
 * Supplies SlidingTitleLayout with each page's title, width and highlight flags, and its edge
 * inset.
 */
package flipboard.gui.board;

public interface TitleProvider {
    int getCount();

    boolean isHighlighted(int position);

    boolean isFullWidth(int position);

    CharSequence getTitle(int position);

    int getEdgeInset();
}
