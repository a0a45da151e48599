/*
 * Describes a link to a section, author, profile, magazine or topic, with the type strings held in
 * constants and checked through isType and its shortcuts. getImage picks the best available image,
 * and equals compares links by type and remote id.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.base.BaseModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends BaseModel {

    public static final String TYPE_AUTHOR = "author", TYPE_LINK = "link",
            TYPE_PROFILE = "profile", TYPE_MAGAZINE = "magazine", TYPE_SUBSECTION = "subsection",
            TYPE_TOPIC = "topic", TYPE_TEXT_LINK = "textLink", TYPE_MORE_STORIES = "moreStories";
    public static final String LINK_TYPE_FEATURE = "feature";

    /**
     * Source retention means the compiler discards this annotation and it has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public String title;
    public String subhead;
    public String type;
    public String description;
    /**
     * Transient display state, excluded from serialization along with bold.
     */
    public transient int linkColor;
    public transient boolean bold;
    public String imageURL;
    public String username;
    public String userID;

    public String remoteid;
    public String service;
    public String sourceURL;

    public String referringText;

    public String verifiedType;
    public String shortSummary;

    public boolean isFollowingAuthor;
    public String linkType;
    public String feedType;
    public Image image;
    @SerializedName("private")
    public boolean _private;

    public boolean canShowSection(String currentSectionId) {
        // True only when the link has a remote id that differs from the section now shown; a null
        // currentSectionId with a non-null remoteid gives true.
        return (remoteid != null) && !remoteid.equals(currentSectionId);
    }

    public boolean isType(String type){
        // Exact, case-sensitive match; a null type never matches.
        return this.type != null && this.type.equals(type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public String getImage() {
        // Prefers the direct imageURL, then the Image object's string form, and returns null when
        // neither is set.
        return (imageURL != null)?imageURL : ((image != null) ? image.getImage() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof FeedSectionLink) {
            FeedSectionLink target = (FeedSectionLink) o;
            // Both fields of this link must be non-null; the comparison ignores case, so
            // "Magazine"/"abc" equals "magazine"/"ABC", and a null field on the other link yields
            // false.
            if (type != null && remoteid != null &&
                    type.equalsIgnoreCase(target.type) && remoteid.equalsIgnoreCase(target.remoteid)) {
                return true;
            }
        }

        return false;
    }
}
