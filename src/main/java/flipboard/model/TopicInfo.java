/*
 * Describes a selectable topic or section with nested subsections and children; an instance is
 * created empty or copied from a FeedSectionLink or a TocSection.
 */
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
     * Starts at -1 rather than 0 until a count is assigned.
     */
    public long followers = -1;
    public List<TopicInfo> children;
    public String customizationType;

    /**
     * Transient selection state that is not serialized.
     */
    public transient boolean isSelected;

    public TopicInfo() {

    }

    public TopicInfo(FeedSectionLink sectionLink) {
        this.service = sectionLink.service;
        this.title = sectionLink.title;
        this.remoteid = sectionLink.remoteid;
        this.feedType = sectionLink.feedType;
    }

    public TopicInfo(TocSection tocSection) {
        this.service = tocSection.getService();
        this.title = tocSection.getSectionTitle();
        this.remoteid = tocSection.getRemoteid();
        this.feedType = tocSection.getFeedType();
    }

    public boolean isTopic() {
        // A quasi-topic, whose remote id is "flipboard/search", is excluded even when its feed
        // type is "topic".
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }

}
