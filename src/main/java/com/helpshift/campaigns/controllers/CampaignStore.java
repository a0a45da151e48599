/*
 * Holds the inbox's campaigns in one list that every read and change reaches under the store's
 * lock, so inbox positions and background icon fetches see the same list. IconDownloader queues
 * each icon fetch on a single worker thread, and a URL and campaign pair that is already pending
 * is not queued again. The worker writes the reply body to a file named after the campaign id. It
 * then looks the campaign up again by id and points it at the file. availableIcons loses a URL
 * when its fetch starts and gains one only through markIconAvailable.
 */
package com.helpshift.campaigns.controllers;

import com.helpshift.campaigns.models.CampaignItem;
import com.helpshift.util.ContextProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The campaigns of the inbox, newest first, and their icons.
 */
public final class CampaignStore {
    /**
     * Guarded by this store's monitor; positions are indexes into this list.
     */
    private final List<CampaignItem> campaigns = new ArrayList<CampaignItem>();
    /**
     * Icon URLs whose file is known to be readable.
     */
    private final Set<String> availableIcons = new HashSet<String>();
    public final IconDownloader iconDownloader = new IconDownloader();

    /**
     * Null when there is no campaign at this position.
     */
    public final synchronized CampaignItem getCampaign(int position) {
        // A negative position or one past the end gives null instead of an
        // IndexOutOfBoundsException, so a list that shrank under the caller is not an error.
        if (position < 0 || position >= campaigns.size()) {
            return null;
        }
        return campaigns.get(position);
    }

    public final synchronized int size() {
        return campaigns.size();
    }

    public final synchronized void removeCampaign(int position) {
        // A position out of range leaves the list unchanged; campaigns after a removed one shift
        // down by one.
        if (position >= 0 && position < campaigns.size()) {
            campaigns.remove(position);
        }
    }

    public final synchronized void markIconAvailable(String iconUrl) {
        availableIcons.add(iconUrl);
    }

    /**
     * Matches by id and the first match wins; null when the campaign is no longer in the list.
     */
    private synchronized CampaignItem findCampaign(String campaignId) {
        for (CampaignItem campaign : campaigns) {
            if (campaign.id.equals(campaignId)) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Fetches campaign icons in the background, one fetch per URL and campaign at a time, into the app's files
     * directory; the campaign then points at the new file.
     */
    public final class IconDownloader {
        /**
         * One worker thread, so fetches run one after another in the order they were queued.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Keys are the URL and the campaign id joined by a newline; guarded by the store's
         * monitor, not by this set.
         */
        private final Set<String> pending = new HashSet<String>();

        public final void download(final String iconUrl, final String campaignId) {
            // Locking the outer store makes clearing availableIcons and the pending check one step
            // with respect to the other store calls.
            synchronized (CampaignStore.this) {
                availableIcons.remove(iconUrl);
                // Set.add returns false for a key already present, so a second call for the same
                // URL and campaign returns here while the first is queued or running; the same URL
                // for another campaign is still fetched.
                if (!pending.add(iconUrl + "\n" + campaignId)) {
                    return;
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread, and the network and file work hold no lock.
                        File file = fetch(iconUrl, campaignId);
                        // Looked up by id after the fetch, because positions may have shifted or
                        // the campaign may have been removed while the icon downloaded; in that
                        // case the file is left unused.
                        CampaignItem campaign = findCampaign(campaignId);
                        if (file != null && campaign != null) {
                            campaign.iconFilePath = file.getAbsolutePath();
                        }
                    } finally {
                        // In finally, so a fetch that throws still frees the key and a later
                        // download call can run again.
                        synchronized (CampaignStore.this) {
                            pending.remove(iconUrl + "\n" + campaignId);
                        }
                    }
                }
            });
        }

        /**
         * Null when the icon could not be fetched.
         */
        private File fetch(String iconUrl, String campaignId) {
            // One directory under the app's private files, created on first use; if it can't be
            // created, the result is null.
            File dir = new File(ContextProvider.getContext().getFilesDir(), "hs_campaign_icons");
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // The file is named by campaign id, so a new fetch for the same campaign overwrites
            // the earlier file.
            File file = new File(dir, campaignId);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(iconUrl).openConnection();
                // Any status other than 200 gives null and leaves any existing file as it was.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(file);
                try {
                    // Copied in 8 KB chunks until read returns -1 at the end of the body.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    // Output is closed before input, and both are closed even when the copy fails.
                    output.close();
                    input.close();
                }
                return file;
            } catch (IOException e) {
                // On an I/O error, the campaign's file is deleted, whether it was partly written
                // now or left from an earlier fetch.
                file.delete();
                return null;
            } finally {
                if (connection != null) {
                    // Releases the connection on every path, including the non-200 return.
                    connection.disconnect();
                }
            }
        }
    }
}
