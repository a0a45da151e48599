/*
 * Adds drag-to-rearrange to a ListView while edit mode is on. A press in the rightmost tenth of
 * the width starts a drag. The pressed row's drawing-cache bitmap becomes a translucent floating
 * window, added through WindowManager and moved with the finger. When the finger is held past the
 * top or bottom limit, a repeating task on the shared timer scrolls the list. On release the
 * window is removed and the target row is stored in dropPosition. Touch y values are list-local;
 * screenOffsetY converts them to the screen coordinates the floating window uses.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.FlipboardManager;

import java.util.TimerTask;

/** A list view that supports rearranging. */
public class EditableListView extends ListView {
	boolean editing;
    /** Position of item being pressed. */
    int pressedPosition;

    /** Target position of item being rearranged. */
    int dropPosition;

    /** Offset into dragged view for the point of down motion. */
    int grabOffsetY;

    /** Offset between screen and window coordinates. */
    int screenOffsetY;

    /** View doing the dragging.*/
    ImageView dragView;

    DragListener dragListener;

    public int gravity = Gravity.TOP | Gravity.RIGHT;

    /** Repeatedly scrolls the list while the drag view is held past an edge. */
    TimerTask scrollTask;

    View dragSourceView;
    boolean dragStarted;

    public EditableListView(Context context) {
        super(context);
		setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
		setVerticalFadingEdgeEnabled(false);
    }

    public EditableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setVerticalFadingEdgeEnabled(false);
    }

	/**
	 * Sets whether this list is in edit mode.
	 *
	 * @param editing true if in edit mode.
	 */
	public void setEditing(boolean editing) {
		// Only a real change of mode resets state, so repeated calls with the same value leave a
		// drag in progress untouched.
		if (editing != this.editing) {
			this.editing = editing;
			stopDragging();
			cancelScrollTask();
			dragView = null;
			dragStarted = false;
			pressedPosition = 0;
			dropPosition = 0;
			grabOffsetY = 0;
			screenOffsetY = 0;
			invalidateViews();
		}
	}

	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (!editing) {
			return super.onTouchEvent(event);
		}

		final int action = event.getAction();
		final int	x = (int) event.getX(),
					y = (int) event.getY();

		// Only a DOWN event can start a drag, e.g. with width 400 the press needs x > 360; any
		// other gesture falls through to normal list handling.
		if (action == MotionEvent.ACTION_DOWN  &&  x > getWidth() * 0.90) {
			dragStarted = true;
		}

		if (!dragStarted) {
			return super.onTouchEvent(event);
		}

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
        	cancelScrollTask();
			pressedPosition = pointToPosition(x, y);

			if (pressedPosition != AdapterView.INVALID_POSITION) {
				Object item = getAdapter().getItem(pressedPosition);
				if (item instanceof ContentDrawerListItem) {
					// Prevent certain items from being dragged
					if (!((ContentDrawerListItem) item).canEdit()) {
						// Clearing the flag hands the rest of this gesture to the superclass, so
						// rows that cannot be edited scroll and click normally.
						dragStarted = false;
						break;
					}
				}

				View itemView = getChildAt(pressedPosition - getFirstVisiblePosition());
				// grabOffsetY keeps the finger at the same point inside the row while dragging;
				// screenOffsetY is the difference between raw and list-local y.
				grabOffsetY = y - itemView.getTop();
				screenOffsetY = (int) event.getRawY() - y;
				startDragging(pressedPosition, x, y);
			}
			break;
        }

        case MotionEvent.ACTION_MOVE: {
        	if (dragView != null) {
        		int minY = getMinTopY();
        		int maxY = getMaxTopY();

        		// The finger is above the allowed top, so the drag view is pinned at the limit and
        		// auto-scrolling up begins.
        		if (minY + grabOffsetY > y) {
        			updateDragViewPosition(minY + grabOffsetY);

        			// Start scroll up schedule if it's not already running
        			if (scrollTask == null && canScrollUp()) {
        				// The timer runs off the UI thread, so each tick posts its work; every
        				// tick scrolls 30 px up and cancels itself once the list cannot scroll
        				// further.
        				scrollTask = new TimerTask() {
        					@Override
        					public void run() {
								FlipboardManager.getInstance().runOnUiThread(new Runnable() {
        							@Override
        							public void run() {
        								// The drag may have ended between the post and the run, so
        								// a null dragView means nothing is left to move.
        								if (dragView != null) {
        									updateDragViewPosition(getMinTopY() + grabOffsetY);

        									if (!canScrollUp()) {
        										cancelScrollTask();
        									} else {
        										smoothScrollBy(-30, 20);
        									}
        								}
        							}
        						});
        					}
        				};
						// Starts at once and repeats every 20 ms, matching the 20 ms duration of
						// each smoothScrollBy step.
						FlipboardManager.getInstance().sharedTimer.schedule(scrollTask, 0, 20);
        			}
        		} else if (maxY + grabOffsetY < y) {
        			updateDragViewPosition(maxY + grabOffsetY);

        			// Start scroll down schedule if it's not already running
        			if (scrollTask == null && canScrollDown()) {
        				scrollTask = new TimerTask() {
        					@Override
        					public void run() {
								FlipboardManager.getInstance().runOnUiThread(new Runnable() {
        							@Override
        							public void run() {
        								if (dragView != null) {
        									updateDragViewPosition(getMaxTopY() + grabOffsetY);

        									if (!canScrollDown()) {
        										cancelScrollTask();
        									} else {
        										smoothScrollBy(30, 20);
        									}
        								}
        							}
        						});
        					}
        				};
						FlipboardManager.getInstance().sharedTimer.schedule(scrollTask, 0, 20);
        			}
        		} else {
        			// Back inside the limits: scrolling stops and the drag view follows the finger
        			// directly.
        			cancelScrollTask();
            		updateDragViewPosition(y);
        		}
        	}
            break;
        }

        // Covers UP, CANCEL and every other action: each ends the drag and computes where the row
        // was dropped.
        default: {
        	cancelScrollTask();
			dragStarted = false;
        	stopDragging();

        	// Try to find drop location
        	int dropPosition = pointToPosition(0, y);
        	if (dropPosition == AdapterView.INVALID_POSITION) {
        		// When y falls outside every row, it is clamped to the first or last visible
        		// position; a y between minY and maxY that still hits no row stays
        		// INVALID_POSITION.
        		int minY = Math.max(getVisibleTop(), getChildAt(0).getTop());
        		int maxY = Math.min(getVisibleBottom(), getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom());

        		if (y <= minY) {
        			dropPosition = getFirstVisiblePosition();
        		} else if (y >= maxY) {
        			dropPosition = getLastVisiblePosition();
        		}
        	}
        	// The local variable shadows the field, so this assignment is what publishes the
        	// result.
        	this.dropPosition = dropPosition;
        	break;
        }
        }
        return true;
    }

    /**
     * grabOffsetY and screenOffsetY must be set before this call, since the window position is
     * computed from them.
     */
    private void startDragging(int position, int x, int y) {
        stopDragging();

        // Get the view for the dragged item
        View itemView = getChildAt(position - getFirstVisiblePosition());
        dragSourceView = itemView;

        if (itemView != null) {
        	// Enable the drawing cache to capture the item's image
        	itemView.setDrawingCacheEnabled(true);

        	if (dragListener != null) {
        		if (position >= getAdapter().getCount()) {
        			return;
        		}

        		getAdapter().getItem(position);
        	}

        	Bitmap bitmap = itemView.getDrawingCache();

			// Create floating view at the original location of the selected item
        	WindowManager.LayoutParams	params = new WindowManager.LayoutParams();
        	params.gravity = gravity;
        	params.alpha = 0.5f;
        	params.x = 0;
        	// The window's y is the row top in screen terms, e.g. y 250, grab 30, screen offset
        	// 100 gives 320.
        	params.y = y - grabOffsetY + screenOffsetY;
        	params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        	params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        	// The window takes neither focus nor touches, so move and up events keep reaching this
        	// list.
        	params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        				   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
        				   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        				   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        				   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        	params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;

        	Context context = getContext();
        	ImageView viewToDrag = new ImageView(context);
        	viewToDrag.setImageBitmap(bitmap);

        	WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        	manager.addView(viewToDrag, params);
        	dragView = viewToDrag;
        }

        updateDragViewPosition(y);
    }

    /**
     * y is the finger's list-local y; subtracting grabOffsetY gives the row top, and adding
     * screenOffsetY places it on screen.
     */
    final void updateDragViewPosition(int y) {
    	if (dragView != null) {
    		// Update position of drag view
    		WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragView.getLayoutParams();
			params.y = y - grabOffsetY + screenOffsetY;

    		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    		manager.updateViewLayout(dragView, params);
    	}
    }

    /**
     * Does nothing when no drag window or source view exists; otherwise it removes the window and
     * releases the row's drawing cache.
     */
    private void stopDragging() {
        if (dragView != null) {
        	if (dragListener != null  &&  pressedPosition < getAdapter().getCount()) {
        		getAdapter().getItem(pressedPosition);
        	}

        	dragView.setVisibility(GONE);
        	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }

        if (dragSourceView != null) {
        	// Release the source view's drawing cache
            dragSourceView.destroyDrawingCache();
            dragSourceView.setDrawingCacheEnabled(false);
            dragSourceView = null;
        }
    }

    final void cancelScrollTask() {
    	if (scrollTask != null) {
    		scrollTask.cancel();
    		scrollTask = null;
    	}
    }

	/**
	 * True when rows exist above the first visible one, or when the first row is partly cut off
	 * above the top edge.
	 */
	final boolean canScrollUp() {
		return getFirstVisiblePosition() != 0 || getVisibleTop() > getChildAt(0).getTop();
	}

    /**
     * True when rows exist below the last visible one, or when the last row extends past the
     * bottom edge.
     */
    final boolean canScrollDown() {
    	return getLastVisiblePosition() != getCount() - 1 ||
    		   getVisibleBottom() < getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
    }

	private int getVisibleTop() {
		return 0;
	}

	private int getVisibleBottom() {
		return getHeight();
	}

	/**
	 * Requires a non-null dragView. Half the drag view may rise above the top, e.g. height 80
	 * gives -40, unless the first item is visible and the limit is its top.
	 */
	int getMinTopY() {
		int	minY = getVisibleTop() - dragView.getHeight() / 2;

        // Top of dragView should not move above the top of the first item
		if (getFirstVisiblePosition() == 0) {
			minY = Math.max(minY, getChildAt(0).getTop());
		}
		return minY;
	}

	/**
	 * The mirror of getMinTopY: half the drag view may pass the bottom, unless the last item is
	 * visible, in which case its top is the limit.
	 */
	int getMaxTopY() {
		int	maxY = getVisibleBottom() - dragView.getHeight() / 2;

        // Top of dragView should not move below the top of the last item
        if (getLastVisiblePosition() == getCount() - 1) {
    		maxY = Math.min(maxY, getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop());
    	}
    	return maxY;
	}

	public interface DragListener {
	}
}
