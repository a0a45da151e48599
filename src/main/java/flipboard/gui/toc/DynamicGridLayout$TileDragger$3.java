package flipboard.gui.toc;

/**
 * Re-runs the move one pixel off the current touch point, which forces a relayout and hit test
 * without the finger moving.
 */
final class DynamicGridLayout$TileDragger$3 implements Runnable {

    final DynamicGridLayout.TileDragger dragger;

    DynamicGridLayout$TileDragger$3(DynamicGridLayout.TileDragger dragger)
    {
        super();
        this.dragger = dragger;
    }

    @Override
    public final void run()
    {
        dragger.moveDragView(dragger.touchX - dragger.grabOffsetX - 1, dragger.touchY - dragger.grabOffsetY - 1);
    }
}
