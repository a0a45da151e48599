/*
 * Supplies page content: a page count, a current index, a size, a backing view, and drawing of a
 * chosen page onto a canvas.
 */
package flipboard.app.flip;

import android.graphics.Canvas;
import android.view.View;

public interface PageSource {
    int getPageCount();

    int getCurrentPage();

    void setCurrentPage(int page);

    void setNextViewIndex(int index);

    int getHeight();

    int getWidth();

    View getView();

    void drawPage(Canvas canvas, int currentPage);
}
