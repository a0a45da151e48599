package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class TopicInfo extends BaseModel {
    public static final String CUSTOMIZATION_TYPE_NONE = "none";

    public String service;
    public String title;
    public boolean preselect;
    public List<TopicInfo> subsections;
    public String remoteid;
    public String feedType;
    /**
     * -1 tells an unset follower count apart from a real count of zero.
     */
    public long followers = -1;
    public List<TopicInfo> children;
    public String customizationType;

    public transient boolean isSelected;

    public TopicInfo() {

    }

    public TopicInfo(FeedSectionLink itemVine) {
        this.service = itemVine.service;
        this.title = itemVine.title;
        this.remoteid = itemVine.remoteid;
        this.feedType = itemVine.feedType;
    }

    /**
     * Copies only the service, title, remoteid and feed type from the section.
     */
    public TopicInfo(TocSection afTopic) {
        this.service = afTopic.getService();
        this.title = afTopic.getSectionTitle();
        this.remoteid = afTopic.getRemoteid();
        this.feedType = afTopic.getFeedType();
    }

    public boolean isTopic() {
        // A "topic" feed whose remoteid is the search id is a quasi-topic and does not count as a
        // topic.
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }

}
