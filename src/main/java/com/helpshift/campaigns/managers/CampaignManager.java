/*
 * Answers the inbox's questions about one position by reading the store on every call; nothing is
 * cached.
 */
package com.helpshift.campaigns.managers;

import com.helpshift.campaigns.controllers.CampaignStore;
import com.helpshift.campaigns.models.CampaignItem;

/**
 * The inbox's view of the campaign store, by position.
 */
public final class CampaignManager {
    public final CampaignStore dataSource;

    public CampaignManager(CampaignStore dataSource) {
        this.dataSource = dataSource;
    }

    public final int getCount() {
        return dataSource.size();
    }

    /**
     * Null when there is no campaign at this position.
     */
    public final String getCampaignId(int position) {
        // Each call takes the store's lock on its own, so the campaign at a position can change
        // between calls. An empty position gives null here and false from isRead and isSeen.
        CampaignItem campaign = dataSource.getCampaign(position);
        return campaign != null ? campaign.id : null;
    }

    public final boolean isRead(int position) {
        CampaignItem campaign = dataSource.getCampaign(position);
        return campaign != null && campaign.read;
    }

    public final boolean isSeen(int position) {
        CampaignItem campaign = dataSource.getCampaign(position);
        return campaign != null && campaign.seen;
    }
}
