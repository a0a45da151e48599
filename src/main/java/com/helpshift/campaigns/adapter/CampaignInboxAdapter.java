/*
 * Binds campaign inbox rows in a RecyclerView from a CampaignManager: each row shows a title,
 * body, icon and formatted time, and uses bold theme colours when the campaign is neither read nor
 * seen. The icon is decoded from the campaign's cached file. When that fails, a bundled default
 * icon is shown, and if the campaign has an icon URL the cached file is deleted and a new download
 * is requested from the shared CampaignStore. A long press records the row's position in
 * longPressedPosition, which the swipe callback reads. Each row's tag holds the campaign id for
 * the shared click listener.
 */
package com.helpshift.campaigns.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.campaigns.controllers.CampaignStore;
import com.helpshift.campaigns.controllers.CampaignsController;
import com.helpshift.campaigns.managers.CampaignManager;
import com.helpshift.campaigns.models.CampaignItem;
import com.helpshift.util.BitmapUtils;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.DateUtils;
import com.helpshift.util.ThemeUtils;

import java.io.File;
import java.util.HashMap;

public final class CampaignInboxAdapter extends RecyclerView.Adapter<CampaignInboxAdapter.CampaignViewHolder> {
    /**
     * Inner class
     */
    public static final class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private TextView titleView;
        private TextView bodyView;
        private TextView timeView;
        private ImageView iconView;
        /**
         * The same manager the adapter uses, queried by the holder's current adapter position when
         * the context menu opens.
         */
        private CampaignManager manager;

        public CampaignViewHolder(RelativeLayout itemView, CampaignManager manager) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.campaign_title);
            this.bodyView = (TextView) itemView.findViewById(R.id.campaign_body);
            this.timeView = (TextView) itemView.findViewById(R.id.campaign_time);
            this.iconView = (ImageView) itemView.findViewById(R.id.campaign_icon);

            // Registering the holder here means a long press on the row opens the menu built in
            // onCreateContextMenu.
            itemView.setOnCreateContextMenuListener(this);
            this.manager = manager;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // Delete is always offered. Mark-as-read is added only when the campaign is neither
            // read nor seen. getAdapterPosition follows the row after inserts or removals, so the
            // menu reflects the row's current campaign.
            menu.add(0, R.id.delete_campaign, 0, R.string.hs__cam_delete);
            if (!manager.isRead(getAdapterPosition())) {
                if (!manager.isSeen(getAdapterPosition())) {
                    menu.add(0, R.id.mark_campaign_as_read, 0, R.string.hs__cam_mark_as_read);
                }
            }

        }
    }

    /**
     * Outer Class
     */
    public CampaignManager manager;
    /**
     * Captured in onCreateViewHolder and used for theme colour lookups while binding; RecyclerView
     * creates a holder before binding it, so it is set by then.
     */
    private Context context;
    private View.OnClickListener onItemClickListener;

    /**
     * Starts at -1, meaning no row. The long-click listener sets it to the pressed row's adapter
     * position, and SwipeToDeleteCallback reads it to refuse swipes on that row.
     */
    public int longPressedPosition;
    public CampaignInboxAdapter(CampaignManager manager, View.OnClickListener onItemClickListener) {
        this.manager = manager;
        this.onItemClickListener = onItemClickListener;
        longPressedPosition = -1;
    }

    @Override
    public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hs__campaign_recycler_view_item, parent, false);
        // Every row shares one click listener, which can find the campaign through the tag set at
        // the end of onBindViewHolder.
        view.setOnClickListener(onItemClickListener);
        CampaignViewHolder vh = new CampaignViewHolder(view, manager);

        return vh;
    }

    @Override
    public void onViewRecycled(CampaignViewHolder holder) {
        // Drops the long-click listener so a recycled view keeps none from its earlier binding
        // until onBindViewHolder sets a new one.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final CampaignViewHolder holder, int position) {
        CampaignItem titleItem = manager.dataSource.getCampaign(position);
        holder.titleView.setText(titleItem != null ? titleItem.title : "");
        CampaignItem bodyItem = manager.dataSource.getCampaign(position);
        holder.bodyView.setText(bodyItem != null ? bodyItem.body : "");
        // Carries the chosen bitmap plus a "default" marker that is present only when the fallback
        // resource is used; defaultIcon is read back from that marker.
        HashMap<String, Object> driverData = new HashMap<>();
        CampaignItem campaign = manager.dataSource.getCampaign(position);
        Bitmap rawImage;
        String iconUrl;
        if (campaign != null) {
            rawImage = BitmapUtils.getBitmapFromFile(campaign.iconFilePath);
            iconUrl = campaign.iconUrl;
        } else {
            rawImage = null;
            iconUrl = "";
        }
        // A missing campaign, an empty path and an unreadable file all end here with the default
        // icon.
        if (rawImage == null) {
            driverData.put("default", true);
            rawImage = BitmapUtils.getBitmapFromResource(ContextProvider.getContext().getResources(),
                    R.drawable.hs__cam_inbox_default_icon);
            // Example: a campaign whose icon file cannot be decoded but which has an icon URL gets
            // its stale file deleted and a download requested under its id. A campaign without a
            // URL just keeps the default icon.
            if (campaign != null && !TextUtils.isEmpty(iconUrl)) {
                // Drop the unreadable icon file and fetch the icon again
                String iconFilePath = campaign.iconFilePath;
                if (!TextUtils.isEmpty(iconFilePath)) {
                    File iconFile = new File(iconFilePath);
                    if (iconFile.exists()) {
                        iconFile.delete();
                    }
                }
                CampaignStore campaignStore = CampaignsController.CampaignStoreProvider.getInstance().campaignStore;
                campaignStore.iconDownloader.download(iconUrl, campaign.id);
            }
        } else {
            // A successful decode reports the icon for that URL as available to the store.
            CampaignsController.CampaignStoreProvider.getInstance().campaignStore.markIconAvailable(iconUrl);
        }
        driverData.put("bitmap", rawImage);
        boolean defaultIcon = driverData.containsKey("default");
        Bitmap icon = (Bitmap) driverData.get("bitmap");
        holder.iconView.setImageBitmap(icon);
        // Both branches use the theme's inbox icon background colour. DST_IN keeps a real icon's
        // pixels scaled by that colour's alpha, while SRC_OUT paints the colour only where the
        // default icon is transparent.
        if(!defaultIcon) {
            holder.iconView.setColorFilter(ThemeUtils.getColor(context, R.attr.hs__inboxIconBackgroundColor), PorterDuff.Mode.DST_IN);
        } else {
            holder.iconView.setColorFilter(ThemeUtils.getColor(context, R.attr.hs__inboxIconBackgroundColor), PorterDuff.Mode.SRC_OUT);
        }
        CampaignItem timeItem = manager.dataSource.getCampaign(position);
        // A missing campaign shows the formatted time for timestamp 0.
        holder.timeView.setText(DateUtils.formatTime(timeItem != null ? timeItem.timestamp : 0L));

        // This is the same neither-read-nor-seen test that decides whether the context menu offers
        // mark-as-read.
        if (!manager.isRead(position) && !manager.isSeen(position)) {
            holder.titleView.setTextColor(ThemeUtils.getColor(context, R.attr.hs__inboxTitleUnreadTextColor));
            // Passing the current typeface keeps the font family and changes only the style.
            holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
            holder.timeView.setTextColor(ThemeUtils.getColor(context, R.attr.hs__inboxTimeStampUnreadTextColor));
            holder.timeView.setTypeface(holder.timeView.getTypeface(), Typeface.BOLD);
        } else {
            holder.titleView.setTextColor(ThemeUtils.getColor(context, R.attr.hs__inboxTitleTextColor));
            holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.NORMAL);
            holder.timeView.setTextColor(ThemeUtils.getColor(context, R.attr.hs__inboxTimeStampTextColor));
            holder.timeView.setTypeface(holder.timeView.getTypeface(), Typeface.NORMAL);
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressedPosition = holder.getAdapterPosition();
                // Returning false leaves the long click unconsumed, so the view still shows the
                // context menu registered by the holder.
                return false;
            }
        });

        holder.itemView.setTag(manager.getCampaignId(position));
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the manager, the same source onBindViewHolder reads by
        // position.
        return manager.getCount();
    }
}
