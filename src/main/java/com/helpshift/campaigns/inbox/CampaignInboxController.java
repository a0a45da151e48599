/*
 * Deletes a campaign through the adapter's manager and keeps the adapter's long-press state and
 * row list in step with the store.
 */
package com.helpshift.campaigns.inbox;

import com.helpshift.campaigns.adapter.CampaignInboxAdapter;

/**
 * Changes to the inbox made from its list.
 */
public final class CampaignInboxController {
    public final CampaignInboxAdapter adapter;

    public CampaignInboxController(CampaignInboxAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Removes the campaign at this position from the store; the list is told when notifyAdapter
     * is set.
     */
    public final void deleteCampaign(int position, boolean notifyAdapter) {
        adapter.manager.dataSource.removeCampaign(position);
        // A long press on the removed campaign is cleared so that no other row inherits it.
        if (adapter.longPressedPosition == position) {
            adapter.longPressedPosition = -1;
        }
        if (notifyAdapter) {
            // Runs after the store has changed, so the list sees the new count when it removes the
            // row.
            adapter.notifyItemRemoved(position);
        }
    }
}
