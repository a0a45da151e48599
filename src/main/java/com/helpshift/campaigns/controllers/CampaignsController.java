/*
 * Gives the process one CampaignsController, made when CampaignStoreProvider is first used, and so
 * one CampaignStore shared by every caller.
 */
package com.helpshift.campaigns.controllers;

/**
 * Owner of the campaign store.
 */
public final class CampaignsController {
    public final CampaignStore campaignStore = new CampaignStore();

    private CampaignsController() {
    }

    public static final class CampaignStoreProvider {
        private static final CampaignsController instance = new CampaignsController();

        public static CampaignsController getInstance() {
            return instance;
        }
    }
}
