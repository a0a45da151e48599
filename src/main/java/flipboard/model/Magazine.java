/*
 * Models a magazine. It can be filled through the empty constructor, built as a placeholder, or
 * copied from a FeedSectionLink. Helpers report public visibility and strip an auth prefix from
 * the remote id.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.service.MagazineVisibility;

import java.util.Map;

public class Magazine extends BaseModel {
    public String title;
    public String description;
    public Image image;
    public Author author;
    public String remoteid;
    public String magazineTarget;
    public String feedType;
    public String imageURL;
    public String service;
    public MagazineVisibility magazineVisibility;
        public boolean magazineContributorsCanInviteOthers;
    public boolean magazineIsDefault;
    public String magazineCategory;
    public int defaultMagazineDrawableId;
    public Map link;
    public boolean isDummyMagazine;

    public static final int MAX_TITLE_CHARS = 140;

    public Magazine() {
    }

    /**
     * Placeholder constructor: it sets only the title, visibility, drawable id and link, and marks
     * the magazine as a dummy.
     */
    public Magazine(String title, MagazineVisibility magazineVisibility, int defaultMagazineDrawableId, Map link) {
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }

    /**
     * Copies only the title, description, remote id and image; all other fields keep their
     * defaults.
     */
    public Magazine(FeedSectionLink sectionLink) {
        this.title = sectionLink.title;
        this.description = sectionLink.description;
        this.remoteid = sectionLink.remoteid;
        this.image = sectionLink.image;
    }

    public boolean isMagazineVisible() {
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    public String getAuthStrippedRemoteId() {
        // Removes the five-character "auth/" prefix, so "auth/abc" becomes "abc"; other ids,
        // including null, are returned unchanged.
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring(5) : remoteid;
    }
}
