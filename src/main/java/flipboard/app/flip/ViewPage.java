/*
 * Adapts a single view to PageSource. Size and drawing come straight from the view, the page count
 * and current page are zero, and the index setters do nothing.
 */
package flipboard.app.flip;

import android.graphics.Canvas;
import android.view.View;

public final class ViewPage implements PageSource {
    private View view;

    public ViewPage(View view) {
        this.view = view;
    }

    @Override
    public final int getPageCount() {
        return 0;
    }

    @Override
    public final int getCurrentPage() {
        return 0;
    }

    @Override
    public final void setCurrentPage(int page) {

    }

    @Override
    public final void setNextViewIndex(int index) {

    }

    @Override
    public final void drawPage(Canvas canvas, int currentPage) {
        // The page index is ignored, and the whole view is drawn at its current state.
        view.draw(canvas);
    }

    @Override
    public final int getWidth() {
        return view.getWidth();
    }

    @Override
    public final int getHeight() {
        return view.getHeight();
    }

    @Override
    public final View getView() {
        return view;
    }
}
