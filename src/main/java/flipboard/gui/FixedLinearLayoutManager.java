/*
 * Measures a linear RecyclerView list from its children when the parent does not fix both
 * dimensions, rather than only taking the parent's size. onMeasure walks the item positions and
 * asks measureChild for each item's size, including margins and decorations, which it writes into
 * the shared mMinSize pair. It sums those sizes along the scroll axis, takes the cross size from
 * the first item, and stops once the available length is filled. measureChild forces decoration
 * insets to be recomputed through markInsetsDirty before and after measuring. When the manager is
 * built from a RecyclerView whose over-scroll mode is "if content scrolls", each measure also
 * turns that view's over-scroll on or off depending on whether the content fills the space.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * <h1>RecyclerView の LinearLayoutManager の改変版</h1>
 * <p>サイズが確定していない場合は子ビューを測定して自身のサイズを決める。</p>
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {
  /**
   * Reflective handle to the layout params' insets-dirty flag, looked up once and shared by all
   * instances.
   */
  private static Field sInsetsField = null;
  /**
   * Becomes false for the whole process once the reflective lookup or write fails, and later calls
   * then do nothing.
   */
  private static boolean sLayoutFieldEnabled = true;

  /**
   * Null when the manager is built from a Context, which turns off the over-scroll switching in
   * onMeasure.
   */
  private final RecyclerView mRecyclerView;
  /**
   * Width and height of the last measured item, kept between passes so that a position which
   * cannot be measured reuses the previous size.
   */
  private final int[] mMinSize = new int[2];
  /**
   * Read from the RecyclerView at construction and not updated when onMeasure changes the view's
   * mode, so every later pass still makes the decision.
   */
  private int mOverScrollMode = View.OVER_SCROLL_ALWAYS;
  private final Rect mTmpRect = new Rect();

  /**
   * When set, no children are measured and every position counts as the stored mMinSize.
   */
  private boolean mSkipMeasure;

  public FixedLinearLayoutManager(Context context) {
    super(context);
    mRecyclerView = null;
  }

  public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
    mRecyclerView = null;
  }

  /**
   * Keeps the RecyclerView so that onMeasure can change its over-scroll mode.
   */
  public FixedLinearLayoutManager(RecyclerView recyclerView) {
    super(recyclerView.getContext());
    mRecyclerView = recyclerView;
    mOverScrollMode = mRecyclerView.getOverScrollMode();
  }

  public FixedLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
    super(recyclerView.getContext(), orientation, reverseLayout);
    mRecyclerView = recyclerView;
    mOverScrollMode = mRecyclerView.getOverScrollMode();
  }

  @Override
  public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
    final int widthMode = View.MeasureSpec.getMode(widthSpec);
    final int heightMode = View.MeasureSpec.getMode(heightSpec);
    final int widthSize = View.MeasureSpec.getSize(widthSpec);
    final int heightSize = View.MeasureSpec.getSize(heightSpec);
    boolean widthSpecified = widthMode != View.MeasureSpec.UNSPECIFIED;
    boolean heightSpecified = heightMode != View.MeasureSpec.UNSPECIFIED;
    boolean widthExact = widthMode == View.MeasureSpec.EXACTLY;
    boolean heightExact = heightMode == View.MeasureSpec.EXACTLY;

    final int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    if (widthExact && heightExact) {
      // 標準で良し
      super.onMeasure(recycler, state, widthSpec, heightSpec);
      return;
    }

    // 1: vertical orientation
    boolean isVertical = getOrientation() == LinearLayoutManager.VERTICAL;
    // Seeds the size only while both entries are zero, which is at the first measure or after
    // setOrientation. It uses the available cross size and 100 along the scroll axis for items
    // until one is actually measured.
    if (mMinSize[0] == 0 && mMinSize[1] == 0) {
      if (isVertical) {
        mMinSize[0] = widthSize;
        mMinSize[1] = 100;
      } else {
        mMinSize[0] = 100;
        mMinSize[1] = heightSize;
      }
    }
    int dimenWidth = 0;
    int dimenHeight = 0;

    // Clears the recycler's scrap and cached views before views are fetched for measuring.
    recycler.clear();

    final int adapterCount = state.getItemCount();

    final int count = this.getItemCount();
    // The count comes from this.getItemCount() while measuring is limited to positions below the adapter
    // count; items past it add the last stored size again.
    for (int i = 0; i < count; i++) {

      if (isVertical) {
        if (!mSkipMeasure && i < adapterCount) {
          measureChild(recycler, i, widthSize, unspecifiedSpec, mMinSize);
        }
        // Heights add up while the width comes from the first item only. Example: with at most 500
        // available and items 120 high, the sum after five items is 600, which reaches 500, so the
        // loop stops.
        dimenHeight += mMinSize[1];
        if (i == 0) {
          dimenWidth = mMinSize[0];
        }

        // Without a height limit every position is summed.
        if (heightSpecified && dimenHeight >= heightSize) {
          break;
        }
      } else {
        if (!mSkipMeasure && i < adapterCount) {
          measureChild(recycler, i, unspecifiedSpec, heightSize, mMinSize);
        }
        dimenWidth += mMinSize[0];
        if (i == 0) {
          dimenHeight = mMinSize[1];
        }

        if (widthSpecified && dimenWidth >= widthSize) {
          break;
        }
      }
    }

    int width;
    if (widthExact) {
      width = widthSize;
    } else {
      // When not exact, the size is padding plus content, capped by the limit under AT_MOST; under
      // UNSPECIFIED the full content size is kept. Example: padding 16 plus content 600 with
      // AT_MOST 500 gives 500.
      width = getPaddingLeft() + getPaddingRight() + dimenWidth;
      if (widthSpecified) {
        width = java.lang.Math.min(width, widthSize);
      }
    }

    int height;
    if (heightExact) {
      height = heightSize;
    } else {
      height = getPaddingTop() + getPaddingBottom() + dimenHeight;
      if (heightSpecified) {
        height = java.lang.Math.min(height, heightSize);
      }
    }
    this.setMeasuredDimension(width, height);

    if (mRecyclerView != null && mOverScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
      // Over-scroll is disabled when the content is shorter than the space along the scroll axis
      // or that axis is unbounded, and enabled when the content fills it.
      boolean isCentering = (isVertical && (!heightSpecified || height < heightSize)) ||
          (!isVertical && (!widthSpecified || width < widthSize));
      mRecyclerView.setOverScrollMode(isCentering ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
    }
  }

  @Override
  public final void setOrientation(int orientation) {
    // The null check covers calls made while the superclass constructor runs, before this class's
    // field initializers. Zeroing the pair makes the next onMeasure seed sizes for the new axis.
    if (mMinSize != null && getOrientation() != orientation) {
      mMinSize[0] = 0;
      mMinSize[1] = 0;
    }
    super.setOrientation(orientation);
  }

  private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                            int hSpec, int[] measuredDimension) {
    View view;
    try {
      // If the recycler cannot supply the position, measuredDimension is left unchanged and the
      // caller reuses the previous size.
      view = recycler.getViewForPosition(position);
    } catch (IndexOutOfBoundsException e) {
      return;
    }
    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

    // Force the decoration insets to be recalculated
    markInsetsDirty(p);

    calculateItemDecorationsForChild(view, mTmpRect);

    // The space already used is padding plus margins plus decoration insets. getChildMeasureSpec
    // combines it with the child's layout size and whether this axis scrolls.
    int childWidthSpec = getChildMeasureSpec(widthSpec,
        getPaddingLeft() + getPaddingRight() + p.leftMargin + p.rightMargin + getRightDecorationWidth(view) + getLeftDecorationWidth(view),
        p.width, canScrollHorizontally());
    int childHeightSpec = getChildMeasureSpec(hSpec,
        getPaddingTop() + getPaddingBottom() + p.topMargin + p.bottomMargin + getTopDecorationHeight(view) + getBottomDecorationHeight(view),
        p.height, canScrollVertically());

    view.measure(childWidthSpec, childHeightSpec);

    // The stored size includes decorations and margins, so the sums in onMeasure are the space
    // each item takes in the list.
    measuredDimension[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
    measuredDimension[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;

    // Leave the insets dirty for the real layout pass
    markInsetsDirty(p);

    // Hands the view back to the recycler so the layout pass can reuse it.
    recycler.recycleView(view);
  }

  // Sets the layout params' insets-dirty flag via reflection; gives up for good if that fails.
  private static void markInsetsDirty(RecyclerView.LayoutParams layoutParams) {
    if (sLayoutFieldEnabled) {
      try {
        if (sInsetsField == null) {
          // Looked up and made accessible on first use, then reused on every later call.
          sInsetsField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
          sInsetsField.setAccessible(true);
        }
        sInsetsField.set(layoutParams, true);
      } catch (NoSuchFieldException | IllegalAccessException e) {
        sLayoutFieldEnabled = false;
      }
    }
  }

}
