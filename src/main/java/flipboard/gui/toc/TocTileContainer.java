/*
 * Shows a Section's current preview item as a table-of-contents tile, swaps in a new item either
 * directly or with a flip animation, and takes part in the drag-and-edit grid of its tile group.
 * The container holds up to two TocTileView children: currentTile is on screen, and pendingTile is
 * a hidden tile loading the next item. addNextTile creates the pending tile, onTileLoaded decides
 * how it replaces the current one, and completePendingFlip runs the flip once the page is
 * flippable and the group is idle. While attached inside a TOCPage the container observes its
 * Section, and onEvent replays item changes and progress updates on the UI thread. MoreTile is a
 * fixed tile that shows a count and opens the content drawer.
 */
package flipboard.gui.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.app.flip.FlipPage;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.toc.DynamicGridLayout.DynamicTile;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.SPenListener;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.FlAnimator;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.Navigator;
import flipboard.util.ViewCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class TocTileContainer extends FrameLayout implements View.OnClickListener,
        DynamicGridLayout.DynamicTile,
        Activatable,
        flipboard.toolbox.Observer<Section, Section.UpdateMessage, Object>,
        FlAnimator.Scalable {

    /**
     * Section whose tocItem this tile shows and whose update messages it observes while attached
     * to a TOC page.
     */
    protected Section section;
    /**
     * Item last read from section.tocItem; refreshTocItem compares it by reference to decide
     * whether a new pending tile is needed.
     */
    protected FeedItem tocItem;
    /**
     * Badge drawn at the top-left corner; setUpViews creates it only when isMovable() returns
     * true, which is why several methods check it for null.
     */
    protected ImageView deleteImage;

    /**
     * Spinner that updateBusyView shows only while the container is active and either a tile is
     * pending or the section is in progress.
     */
    protected FLBusyView busyView;

    /**
     * Tile currently on screen; it is removed only after a replacement has been swapped in or has
     * finished flipping.
     */
    protected TocTileView currentTile;
    /**
     * Tile loading the next item, kept INVISIBLE until it is swapped in; addNextTile removes any
     * older pending tile, so at most one exists.
     */
    protected TocTileView pendingTile;

    /**
     * Cached by getTileGroup after the first successful ancestor lookup.
     */
    TileGroup tileGroup;

    /**
     * Last event seen by dispatchTouchEvent, so onClick can tell whether a tap landed on the
     * delete badge.
     */
    MotionEvent lastTouchEvent;

    /**
     * Drives the scale animation and badge visibility in setTileState; a state equal to this one
     * is ignored.
     */
    private DynamicGridLayout.TileState tileState = DynamicGridLayout.TileState.normal;
    /**
     * Passed to the first tile created and then reset to -1 by addNextTile; the copy constructor
     * sets it from the source tile.
     */
    private int gradientIndex = -1;
    private int backgroundRes = -1;
    /**
     * Draw scale applied around the centre in onDraw; FlAnimator.ScaleAnimator changes it through
     * setScale.
     */
    private float scale = 1f;
    /**
     * Set once a loaded pending tile has to wait for a flip; compareAndSet lets only one caller
     * start or finish each flip.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();

    /**
     * Receives hover enter and exit from onHoverChanged; it stays null until setSPenHoverListener
     * is called.
     */
    private SPenListener spenListener;

    /**
     * This copy constructor is used only for drag copies. It takes the tile's current item,
     * gradient index and background so the copy shows the same content.
     */
    private TocTileContainer(Context context, TocTileContainer copy) {
        super(context);
        // These fields must be set before setUpViews runs, because setUpViews reads
        // section.tocItem only when tocItem is null and the first tile it creates takes
        // gradientIndex and backgroundRes.
        section = copy.section;
        gradientIndex = copy.currentTile.gradientIndex;
        backgroundRes = copy.currentTile.backgroundRes;
        tocItem = copy.currentTile.feedItem;
        setUpViews();
        // With animation off, the copy takes the source's scale and badge visibility at once; a
        // normal source state changes nothing, since normal is already the default.
        setTileState(copy.tileState, false);
    }

    /**
     * tocItem starts null here, so setUpViews reads it from the section.
     */
    public TocTileContainer(Context context, Section section) {
        super(context);
        this.section = section;
        setUpViews();
    }

    /**
     * Current user from FlipboardManager; the delete badge uses it to remove this tile's section.
     */
    static User getUser() {
        return FlipboardManager.getInstance().getCurrentUser();
    }

    public Section getSection() {
        return section;
    }

    /**
     * Returns null when the tile is not inside a TOCPage; onAttachedToWindow uses that null to
     * skip observing the section.
     */
    protected final TOCPage getTocPage() {
        return ScreenUtil.findParentOfType(this, TOCPage.class);
    }

    /**
     * The first non-null lookup is cached and kept; a null result is looked up again on the next
     * call.
     */
    protected final TileGroup getTileGroup() {
        if (tileGroup == null) {
            tileGroup = ScreenUtil.findParentOfType(this, TileGroup.class);
        }
        return tileGroup;
    }

    protected boolean allowsDragging() {
        return true;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        // While dragging, the parent is invalidated only when it is a TileGroup; in other states
        // any parent gets the dirty region.
        this.scale = scale;
        View parent = (View) getParent();
        if (parent != null && (tileState != DynamicGridLayout.TileState.dragging || parent instanceof TileGroup)) {
            int w = getWidth();
            int h = getHeight();
            int cx = getLeft() + (w / 2);
            int cy = getTop() + (h / 2);
            int scaledWidth = (int) (w * this.scale + 0.5);
            int scaledHeight = (int) (h * this.scale + 0.5);
            // Dirty region covers the scaled bounds around the centre, extended up and left by the
            // badge size because onLayout places the badge at negative offsets. Example: left 0,
            // top 0, 200x100 at scale 1.1 gives cx 100, cy 50 and a 220x110 box from (-10 -
            // badgeW, -5 - badgeH) to (210, 105).
            parent.invalidate(cx - scaledWidth / 2 - deleteImage.getWidth(), cy - scaledHeight / 2 - deleteImage.getHeight(), cx + scaledWidth / 2, cy + scaledHeight / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales about the view centre; onDraw is only called because setUpViews sets
        // setWillNotDraw(false).
        if (scale != 1) {
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    @Override
    public String toString() {
        return Formatter.format("%s[%s: state=%s, scale=%s, pendingFlip=%s]", getClass().getName(),
                section.getDisplayTitle(), tileState, scale, pendingFlip.get());
    }

    @Override
    public final View createDragCopy(boolean oldPosition) {
        // A copy for the new position is a placeholder, so its tap and badge click handlers are
        // cleared and tapping it does nothing.
        TocTileContainer tile = new TocTileContainer(getContext(), this);
        if (!oldPosition) {
            tile.setOnClickListener(null);
            tile.deleteImage.setOnClickListener(null);
        }
        return tile;
    }

    @Override
    public boolean isMovable() {
        return true;
    }

    @Override
    public final void setTileState(DynamicGridLayout.TileState tileState, boolean animate) {
        // Only a real change runs; animate picks 350 ms, otherwise the scale jumps at once.
        // Editing shrinks to 0.97 and dragging grows to 1.10, and both show the badge.
        // bringToFront keeps the badge above tiles added later. Any other state returns to scale 1
        // and hides the badge.
        if (this.tileState != tileState) {
            this.tileState = tileState;
            int animDuration = animate ? 350 : 0;
            this.tileState = tileState;
            switch (tileState) {
                default:
                    new FlAnimator.ScaleAnimator(this, 1f, animDuration);
                    deleteImage.setVisibility(View.GONE);
                    break;
                case editing:
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.bringToFront();
                    new FlAnimator.ScaleAnimator(this, 0.97f, animDuration);
                    break;
                case dragging:
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.bringToFront();
                    new FlAnimator.ScaleAnimator(this, 1.10f, animDuration);
                    break;
            }
        }
    }

    /**
     * Set by setActive and cleared on detach; the spinner and new pending tiles follow it.
     */
    boolean visibleFlag = false;

    /**
     * Example: active with a pending tile gives VISIBLE; inactive gives INVISIBLE even while the
     * section is loading. Visibility is set only when it changes.
     */
    final void updateBusyView() {
        int oldVisibility = busyView.getVisibility();
        int visibility = (visibleFlag && (pendingTile != null || section.inProgress.get()) ?
                VISIBLE : INVISIBLE);
        if (oldVisibility != visibility) {
            busyView.setVisibility(visibility);
        }
    }

    /**
     * Recorded at attach time so onDetachedFromWindow removes the observer only if
     * onAttachedToWindow added it.
     */
    boolean noPage;

    /**
     * One listener shared by every movable tile. It always returns true, so the long press is
     * consumed even when the drag is refused because clicks are disabled, the app is in the
     * background, no TileGroup is found or a flip is still running.
     */
    private static View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(final View v) {
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            if (flipboardManager.clicksDisabled() || flipboardManager.isRunningInBackground()) {
                return true;
            }
            FlipboardUtils.findAncestorOfType(v, TileGroup.class, new ViewCallback<TileGroup>() {
                @Override
                public void onView(final TileGroup tileGroup) {
                    if (tileGroup.getRunningFlips() == 0) {
                        final DynamicGridLayout.TileDragger dragger = tileGroup.dragger;
                        if (dragger != null) {
                            dragger.dragView = v;
                            // The placeholder copy is built for the new position, so its click
                            // handlers are cleared before it goes into the dragger's container.
                            dragger.placeholderView = ((DynamicTile) v).createDragCopy(false);

                            // Sizes are recorded before beginDrag, and the placeholder is laid out
                            // on the tile's bounds shifted by the dragger's parent offsets.
                            dragger.dragWidth = v.getMeasuredWidth();
                            dragger.dragHeight = v.getMeasuredHeight();
                            dragger.beginDrag(true);

                            int left = v.getLeft();
                            int top = v.getTop();

                            dragger.placeholderView.layout(left + dragger.parentOffsetX, top + dragger.parentOffsetY,
                                    v.getRight() + dragger.parentOffsetX, v.getBottom() + dragger.parentOffsetY);

                            dragger.placeholderView.setVisibility(View.INVISIBLE);
                            dragger.container.addView(dragger.placeholderView);
                            // The prepare step is posted at 20 ms and the start step at 100 ms, so
                            // preparation runs before the drag starts.
                            Runnable prepare = dragger.new PrepareDragRunnable();
                            FlipboardManager.getInstance().postDelayed(20, prepare);
                            Runnable start = dragger.new StartDragRunnable(v);

                            FlipboardManager.getInstance().postDelayed(100, start);

                        }
                    }
                }
            });
            return true;
        }
    };

    private void setUpViews() {

        // Turning child clipping off lets the badge, laid out at negative offsets, draw outside
        // the tile's bounds.
        setClipChildren(false);
        setWillNotDraw(false);

        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.rich_item_white_selector, null));

        if (tocItem == null) {
            // The copy constructor has already set tocItem, so the section's item is read only for
            // a fresh tile.
            getCurrentTOCItem();
        }

        // busyView must exist before addNextTile, because addNextTile calls updateBusyView, which
        // reads it without a null check.
        busyView = new FLBusyView(getContext());
        busyView.setIndeterminate(true);
        busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(0xffffffff));
        busyView.setVisibility(INVISIBLE);

        addNextTile();

        if (isMovable()) {
            setOnLongClickListener(longClickListener);

            deleteImage = new ImageView(getContext());
            // Padding goes only on the right and bottom; onMeasure adds the same amount to the
            // drawable's intrinsic size, so the icon keeps its size.
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            deleteImage.setPadding(deleteImage.getPaddingLeft(), deleteImage.getPaddingTop(), padding, padding);
            deleteImage.setImageResource(R.drawable.remove);
            FrameLayout.LayoutParams layoutParams = new LayoutParams(deleteImage.getDrawable().getIntrinsicWidth(), deleteImage.getDrawable().getIntrinsicHeight());
            deleteImage.setLayoutParams(layoutParams);
            deleteImage.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (FlipboardManager.getInstance().clicksDisabled())
                        return;

                    // only removes the tile when it's in editing mode.
                    if (getTileGroup().isEditing()) {
                        // In editing mode the section is removed first, and then, if the user has
                        // an account for the section's remote id, a dialog asks whether to sign
                        // out of that service.
                        getUser().removeSection(section);
                        Account theAccount = FlipboardManager.getInstance().getCurrentUser().getAccountForService(section.tocSection.getRemoteid());
                        if (theAccount != null) {
                            FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(getContext()).
                                    setTitle(getContext().getString(R.string.tile_removal_sign_out_title_format)).
                                    setMessage(Formatter.format(getContext().getString(R.string.tile_removal_sign_out_msg_format),
                                            FlipboardManager.getInstance().getConfigService(String.valueOf(theAccount.getService())).getName()));

                            // The positive button carries the "no" label and only dismisses; the
                            // neutral "yes" button logs out of the service named by the section's
                            // remote id.
                            builder.setPositiveButton(R.string.no_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNeutralButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FlipboardManager.getInstance().logoutService(section.tocSection.getRemoteid());
                                    dialog.dismiss();
                                }
                            });
                            ((FlipboardActivity) getContext()).showAlertDialog(builder);
                        }
                    } else {
                        // Outside editing, a tap on the badge opens the section like a tap on the
                        // tile.
                        Navigator.openSection(getContext(), section, "toc");
                    }
                }
            });
            deleteImage.setVisibility(GONE);
            addView(deleteImage);
        }

        addView(busyView);

        setOnClickListener(this);
    }

    /**
     * Copies the section's current preview item into tocItem, which may leave it null.
     */
    void getCurrentTOCItem() {
        tocItem = section.tocItem;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is stored before dispatch, so when onClick fires on release it reads that
        // release's coordinates.
        lastTouchEvent = ev;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        TileGroup contentGrp = getTileGroup();
        if (null != contentGrp) {
            // In edit mode a tap either hits the delete button or leaves edit mode
            if (contentGrp.isEditing()) {
                // check we are on the delete button or not.
                int touchX = (int) lastTouchEvent.getX();
                int touchY = (int) lastTouchEvent.getY();
                // Coordinates are relative to this view, and the badge sits at its top-left
                // corner. Example: with a 40x40 badge, a tap at (25, 30) deletes, while one at
                // (60, 10) leaves editing mode.
                if (deleteImage != null && touchX < deleteImage.getWidth() && touchY < deleteImage.getHeight()) {
                    deleteImage.performClick();
                } else {
                    contentGrp.exitEditing();
                }
            } else if (!FlipboardManager.getInstance().clicksDisabled()) {
                // With no TileGroup ancestor, a tap does nothing.
                Navigator.openSection(getContext(), section, "toc");
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both tiles get the container's specs unchanged, so each fills the full tile.
        if (currentTile != null) {
            currentTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (pendingTile != null) {
            pendingTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (deleteImage != null) {
            Drawable d = deleteImage.getDrawable();
            int delta = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            int width = d.getIntrinsicWidth() + delta;
            int height = d.getIntrinsicHeight() + delta;
            int dWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int dHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // The badge is measured exactly at intrinsic size plus padding, and the spinner as an
            // exact square of toc_tile_spinner.
            deleteImage.measure(dWidthMeasureSpec, dHeightMeasureSpec);
        }
        if (busyView != null) {
            int spinnerSpec = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.toc_tile_spinner), MeasureSpec.EXACTLY);
            busyView.measure(spinnerSpec, spinnerSpec);
        }
        // The container takes the spec sizes whatever their mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (currentTile != null) {
            currentTile.layout(0, 0, right - left, bottom - top);
        }
        if (pendingTile != null) {
            pendingTile.layout(0, 0, right - left, bottom - top);
        }
        if (deleteImage != null) {
            int dWidth = deleteImage.getMeasuredWidth();
            int dHeight = deleteImage.getMeasuredHeight();
            // inset left by the 0.97 editing scale
            float inset = 0.029999971f;
            int dx = (int) (getMeasuredWidth() * inset / 2f);
            int dy = (int) (getMeasuredHeight() * inset / 2f);
            deleteImage.layout(-dx, -dy, dWidth - dx, dHeight - dy);
        }
        if (busyView != null) {
            int spinnerW = busyView.getMeasuredWidth();
            int spinnerH = busyView.getMeasuredHeight();
            // Spinner sits at the bottom-right with a 10 px margin. Example: a 300x200 tile with a
            // 48 px spinner lays it out at (242, 142).
            int x = right - left - (spinnerW + 10);
            int y = bottom - top - (spinnerH + 10);
            busyView.layout(x, y, x + spinnerW, y + spinnerH);
        }
    }

    private static FlipLog tocLog = TOCPage.tileLog;
    private static FlipLog hoverLog = TOCPage.sectionPreviewLog;

    @Override
    public void onHoverChanged(boolean enterHover) {
        // Hover is forwarded only when a current tile exists and a listener has been set.
        hoverLog.debug(" Tile Container send hover Changed event at Section - " + section.getDisplayTitle());

        TocTileView currentTile = getCurrentTile();
        if (currentTile != null) {

            if (enterHover) {

                if (spenListener != null) {
                    hoverLog.debug(" Tile Container send hover ENTER event at Section - " + section.getDisplayTitle());
                    spenListener.onSPenHoverEnter(this);
                }
            } else {

                if (spenListener != null) {
                    hoverLog.debug(" Tile Container send hover exit event at Section " + section.getDisplayTitle());
                    spenListener.onSPenHoverExit(this);
                }
            }
        }
    }

    public void setSPenHoverListener(SPenListener listener) {
        spenListener = listener;
    }

    @Override
    public void onEvent(Section section, Section.UpdateMessage updateType, Object value) {
        // Each handled message is replayed through runOnUiThread, because these methods touch
        // views and addNextTile checks that it runs on the UI thread. Other messages are ignored.
        switch (updateType) {
            case NEW_TOC_ITEM:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        refreshTocItem();
                    }
                });
                break;
            case IN_PROGRESS:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        updateBusyView();

                        // A progress change updates the spinner and also rebinds the current
                        // tile's content.
                        currentTile.bindContent();
                    }
                });
                break;
            case END_UPDATE:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        updateBusyView();
                    }
                });
                break;
        }
    }

    /**
     * If the section now has no item, the current tile reloads. If the item changed by reference,
     * a new pending tile starts loading. The same item does nothing.
     */
    final void refreshTocItem() {
        FeedItem oldItem = tocItem;
        getCurrentTOCItem();

        if (tocItem == null) {
            currentTile.loadItem();
        } else {
            if (oldItem != tocItem) {
                addNextTile();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Outside a TOCPage the tile neither observes nor refreshes, as in a drag copy.
        noPage = getTocPage() == null;

        if (!noPage) {
            section.addObserver(this);
            // The observer is removed on detach, so refreshing here picks up any item change made
            // while detached.
            refreshTocItem();
            updateBusyView();
        }
    }

    @Override
    public final boolean setActive(boolean visible) {
        // The return value echoes the argument. Both tiles get the flag, so a pending tile loads
        // only while the container is active.
        visibleFlag = visible;
        updateBusyView();
        if (currentTile != null) {
            currentTile.setActive(visible);
        }
        if (pendingTile != null) {
            pendingTile.setActive(visible);
        }
        return visible;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!noPage) {
            section.removeObserver(this);
        }
        // Clearing the flag keeps the spinner hidden until setActive is called again.
        visibleFlag = false;
    }

    /**
     * Called when a tile finishes loading
     *
     * @param tile the tile that just finished loading
     */
    public final void onTileLoaded(final TocTileView tile) {
        // Loads from any tile other than the current pending one are ignored.
        if (tile == pendingTile) {
            if (currentTile == null
                    || currentTile.feedItem == null
                    || (getTocPage() != null && getTocPage().getLatestSectionPreview() != null)) {
                // Nothing to flip from, or a section preview is showing: swap the tile in directly
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the UI thread because addNextTile may have replaced the
                        // pending tile before this runs.
                        if (pendingTile == tile) {
                            pendingTile.setVisibility(VISIBLE);
                            if (currentTile != null) {
                                removeView(currentTile);
                            }
                            currentTile = pendingTile;
                            pendingTile = null;
                            updateBusyView();
                        }
                    }
                });
            } else if (pendingFlip.compareAndSet(false, true)) {
                completePendingFlip();
            }
        }
    }

    final void processPendingFlip() {
        // A waiting flip is retried 350 ms later, and only outside editing mode.
        if (pendingFlip.get() && !getTileGroup().isEditing()) {
            if (tocLog.enabled) {
                TOCPage tocPage = getTocPage();
                tocLog.info("Calling processPendingTileFlip, pendingFlip: %s, page %s, visible %s",
                        true, tocPage.pageNumber, FlipContainer.isFlippableView(tocPage));
            }
            FlipboardManager.getInstance().postDelayed(350, new Runnable() {
                @Override
                public void run() {
                    completePendingFlip();
                }
            });
        }
    }

    final void completePendingFlip() {
        boolean canFlip;
        TOCPage tocPage = getTocPage();
        // A flip needs a flippable TOC page and a tile group that is not editing and has no flips
        // running.
        if (tocPage != null && FlipContainer.isFlippableView(tocPage)) {
            TileGroup group = getTileGroup();
            canFlip = group != null && !group.isEditing() && group.getRunningFlips() <= 0;
        } else {
            canFlip = false;
        }
        // Clearing the flag here lets only one caller go on; when canFlip is false the flag stays
        // set. If no tile is pending, the flag is cleared and nothing flips.
        if (canFlip && pendingFlip.compareAndSet(true, false)) {
            final TocTileView previous = currentTile;
            final TocTileView pending = pendingTile;
            if (pending != null) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are swapped before the animation, so new loads and spinner
                        // checks see the new state. The old tile is removed and the new one shown
                        // only in the animation's end callback.
                        currentTile = pending;
                        pendingTile = null;
                        updateBusyView();

                        TileGroup group = getTileGroup();
                        if (group != null && getTocPage() != null) {
                            FlipPage page = (FlipPage) getTocPage().getParent();
                            group.animateTileFlip(pending, previous, page, new Runnable() {
                                @Override
                                public void run() {
                                    pending.setVisibility(VISIBLE);
                                    if (previous != null) {
                                        removeView(previous);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * hasCurrent tells the new tile whether another tile is already showing; each tile is built
     * with this container's gradient and background.
     */
    protected TocTileView createTile(boolean hasCurrent) {
        return new TocTileView(this, gradientIndex, backgroundRes, hasCurrent);
    }

    private void addNextTile() {
        // Must run on the UI thread because it adds and removes child views.
        FlipboardUtils.checkUiThread("TileContainer:setNextTile");
        TocTileView nextTile = createTile(currentTile != null);
        // The drag-copy gradient index applies only to the first tile created. Later tiles get -1.
        gradientIndex = -1;

        // Hidden until swapped in; the spinner and badge are then raised so they stay above the
        // new child.
        nextTile.setVisibility(INVISIBLE);
        addView(nextTile);
        if (busyView != null) {
            busyView.bringToFront();
        }
        if (deleteImage != null) {
            deleteImage.bringToFront();
        }
        if (pendingTile != null) {
            removeView(pendingTile);
        }
        pendingTile = nextTile;
        // A pending tile loads its picture while the container shows; the load swaps it in.
        nextTile.setActive(visibleFlag);
        updateBusyView();

        // With nothing worth flipping from, the tile is treated as loaded at once, which leads to
        // a direct swap in onTileLoaded.
        if (currentTile == null || currentTile.feedItem == null) {
            onTileLoaded(nextTile);
        }
    }

    public View getDeleteImage() {
        return deleteImage;
    }

    public TocTileView getCurrentTile() {
        return currentTile;
    }

    /**
     * Grid tile that never moves and has no drag copy; editing shrinks it to 0.97, and every other
     * state, dragging included, brings it back to 1. setScale invalidates only itself.
     */
    public static final class MoreTile extends FrameLayout implements DynamicTile, FlAnimator.Scalable {
        private MoreTileLayout moreLayout;
        private float scale = 1f;
        DynamicGridLayout.TileState tileState = DynamicGridLayout.TileState.normal;

        public MoreTile(Context context) {
            super(context);
            moreLayout = new MoreTileLayout(context);
            addView(moreLayout);
            setWillNotDraw(false);
        }

        @Override
        public final boolean isMovable() {
            return false;
        }

        @Override
        public final float getScale() {
            return scale;
        }

        @Override
        public final void setScale(float scale) {
            this.scale = scale;
            invalidate();
        }

        @Override
        public final void setTileState(DynamicGridLayout.TileState tileState, boolean animate) {
            if (this.tileState != tileState) {
                this.tileState = tileState;
                switch (tileState) {
                    default:
                        new FlAnimator.ScaleAnimator(this, 1f, animate ? 350 : 0);
                        break;
                    case editing:
                        new FlAnimator.ScaleAnimator(this, 0.97f, animate ? 350 : 0);
                        break;
                }
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            if (scale != 1) {
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
            }
            super.onDraw(canvas);
        }

        public final void setCount(int count) {
            moreLayout.setCount(count);
        }

        @Override
        public final View createDragCopy(boolean oldPosition) {
            return null;
        }

        /**
         * Full-size panel with a centred count label, and a border view added after it so the
         * border draws on top. The label is two dp smaller than the tile title size.
         */
        public static final class MoreTileLayout extends RelativeLayout implements View.OnClickListener {
            protected FLStaticTextView countLabel;
            private int count;

            public MoreTileLayout(Context context) {
                super(context);
                setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setBackgroundColor(ContextCompat.getColor(context, R.color.more_tile_background));
                countLabel = new FLStaticTextView(context, null);
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                countLabel.setLayoutParams(labelParams);
                countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size) - ScreenUtil.dpToPx(2, context));
                countLabel.setTextColor(ContextCompat.getColor(context, R.color.more_tile_text));
                countLabel.setPadding(0, 0, 10, 0);
                addView(countLabel);

                View borderView = new View(context);
                borderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                borderView.setBackgroundResource(R.drawable.tile_border);
                addView(borderView);

                setOnClickListener(this);
            }

            /**
             * requestLayout triggers onMeasure, which builds the label text from the new count.
             */
            final void setCount(int count) {
                this.count = count;
                requestLayout();
            }

            @Override
            public final void onClick(View v) {
                // Inside an editing group a tap only leaves editing mode; otherwise it opens the
                // favourites category of the content drawer, which needs the context to be an
                // Activity.
                if (FlipboardManager.getInstance().clicksDisabled())
                    return;

                TileGroup tileGroup = ScreenUtil.findParentOfType(this, TileGroup.class);
                if (tileGroup != null && tileGroup.isEditing()) {
                    tileGroup.exitEditing();
                } else {
                    ContentDrawerTabletActivity.launch((Activity) getContext(), "content_drawer_category_favorites", "toc");
                }
            }

            @Override
            protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The text is chosen at measure time. Example: count 5 formats toc_n_more_format
                // with 5, while zero or a negative count shows the plain more_button label.
                if (count > 0) {
                    countLabel.setText(Formatter.format(getResources().getString(R.string.toc_n_more_format), count));
                } else {
                    countLabel.setText(getResources().getString(R.string.more_button));
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
