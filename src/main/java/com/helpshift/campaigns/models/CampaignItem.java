/*
 * Holds one campaign. Its id, texts, icon URL and timestamp are fixed, while the icon path and the
 * read and seen flags change after creation.
 */
package com.helpshift.campaigns.models;

/**
 * One campaign of the inbox. The icon is fetched from iconUrl into iconFilePath; the timestamp
 * is in milliseconds.
 */
public final class CampaignItem {
    public final String id;
    public final String title;
    public final String body;
    public final String iconUrl;
    /**
     * Replaced from the icon fetch's worker thread once the downloaded file is written.
     */
    public String iconFilePath;
    public final long timestamp;
    /**
     * False until set.
     */
    public boolean read;
    public boolean seen;

    public CampaignItem(String id, String title, String body, String iconUrl, String iconFilePath, long timestamp) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.iconUrl = iconUrl;
        this.iconFilePath = iconFilePath;
        this.timestamp = timestamp;
    }
}
