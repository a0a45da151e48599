/*
 * An ItemTouchHelper callback that deletes a campaign when its inbox row is swiped toward the
 * start edge. While the row moves, it paints a themed background and a vertically centred delete
 * icon over the uncovered area. Dragging to reorder is disabled. A row whose adapter position
 * equals the adapter's longPressedPosition gets no swipe directions.
 */
package com.helpshift.campaigns.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.helpshift.R;
import com.helpshift.campaigns.adapter.CampaignInboxAdapter;
import com.helpshift.campaigns.inbox.CampaignInboxController;
import com.helpshift.util.ThemeUtils;

public final class SwipeToDeleteCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {
    private Drawable deleteIcon;
    private Drawable backgroundDrawable;
    private int iconWidth;
    private int iconSize;

    private CampaignInboxController inboxController;

    public SwipeToDeleteCallback(Context context, CampaignInboxController inboxController) {
        // Drag directions are 0 and the only swipe direction is START, which is left in
        // left-to-right layouts and right in right-to-left layouts.
        super(0, android.support.v7.widget.helper.ItemTouchHelper.START);
        this.inboxController = inboxController;
        backgroundDrawable = new ColorDrawable(
                ThemeUtils.getColor(context, R.attr.hs__inboxSwipeToDeleteBackgroundColor));
        deleteIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.hs__cam_delete_icon, null);
        // The icon is tinted once here and the same drawable is reused for every frame drawn in
        // onChildDraw.
        ThemeUtils.tintDrawable(context, deleteIcon, R.attr.hs__inboxSwipeToDeleteIconColor);
        iconWidth = deleteIcon.getIntrinsicWidth();
        iconSize = deleteIcon.getIntrinsicWidth();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returning false refuses every move, which matches the empty drag directions given to the
        // constructor.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is read at swipe time and handed to the controller, which performs
        // the deletion.
        int position = viewHolder.getAdapterPosition();
        switch(direction) {
            case android.support.v7.widget.helper.ItemTouchHelper.START: // swiped towards the start edge
                inboxController.deleteCampaign(position, true);
                break;
        }
    }

    @Override
    public void onChildDraw(Canvas canvas,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder,
                dX, dY,
                actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // Negative dX means the row is moving left. Example: with a right edge of 1080 and dX of
        // -200, the background fills from 880 to 1080.
        if (dX < 0) {
            backgroundDrawable.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
            backgroundDrawable.draw(canvas);

            int itemHeight = itemView.getBottom() - itemView.getTop();
            int top = itemView.getTop();
            // The icon sits 16 pixels in from the row's right edge. Example: for a row height of
            // 120 and an icon size of 48, iconTop is top + 36.
            int right = itemView.getRight() - 16;
            int left = right - iconWidth;
            int iconTop = top + (itemHeight - iconSize)/2;
            deleteIcon.setBounds(left, iconTop,
                    right, iconTop + iconSize);

            deleteIcon.draw(canvas);
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView,
                                     RecyclerView.ViewHolder viewHolder) {
        // Only campaign rows are checked against the adapter's longPressedPosition; other holders
        // fall through to the default directions.
        if(viewHolder instanceof CampaignInboxAdapter.CampaignViewHolder) {
            int position = viewHolder.getAdapterPosition();
            if(position == inboxController.adapter.longPressedPosition) {
                return 0; /* No swipes for the long-pressed item */
            }
        }
        /* Allow swipes for all other view holders */
        return super.getSwipeDirs(recyclerView, viewHolder);
    }
}
