/*
 * Holds a snapshot of the shared event fields, filled entirely from UsageManager getters plus the
 * current clock. The constructor only delegates to init, so a new instance and a reused one get
 * the same fields set in the same way. Nothing survives a call to init, because it overwrites
 * every field.
 */
package flipboard.toolbox.usage;

/**
 * The common values sent with every usage event, copied from the manager when the event is
 * created or taken from the pool.
 */
public class Properties {

    public long time;
    public String udid;
    public String session_id;
    public long user_id;
    public String app_version;
    public String app_mode;
    public String activated_version;
    public String experiments;
    public String content_guide_edition;
    public String network;
    public String network_operator;
    public int utc_offset;
    public Boolean from_briefing;
    public String referring_campaign;

    public Properties(UsageManager usageManager) {

        init(usageManager);
    }

    /**
     * A pooled event calls this again, so every value is overwritten.
     */
    public void init(UsageManager usageManager) {

        // Wall-clock milliseconds taken at init, so a reused event carries the time of its reuse,
        // not of its first creation.
        this.time = System.currentTimeMillis();
        this.udid = usageManager.getUdid();
        this.session_id = usageManager.getSessionId();
        this.user_id = usageManager.getUserId();
        this.app_version = usageManager.getVersion();
        this.app_mode = usageManager.getAppMode();
        this.activated_version = usageManager.getActivatedVersion();
        this.experiments = usageManager.getRunningExperiments();
        this.content_guide_edition = usageManager.getContentGuideEdition();
        this.network = usageManager.getNetwork();
        this.network_operator = usageManager.getNetworkOperatorName();
        this.utc_offset = usageManager.getUtcOffsetMinutes();
        // Boxed Boolean, so the field can hold null as well as true or false.
        this.from_briefing = usageManager.getFromBriefing();
        this.referring_campaign = usageManager.getReferringCampaign();
    }
}
