/*
 * Plain data holder describing a feed section: identity, author, images, magazine settings and
 * flags; unlike most models here it does not extend BaseModel.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public class FeedSection {
    public String ecommerceCheckoutURL;
    public String authorUsername;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public String noContentDisplayStyle;
    public String verifiedType;
    public String authorDisplayName;
    public boolean magazineContributorsCanInviteOthers;
    public Image authorImage;
    public String userid;
    public boolean showLogotypeImage;

    /**
     * private is a reserved word in Java, so the field is named _private and mapped to the JSON
     * key "private" for Gson.
     */
    @SerializedName("private")
    public boolean _private;
    public String feedType;
    public String description;
    public String campaignTarget;
    public Image tileImage;
    public Image image;
    public boolean enumerated;
    public String contentService;
    public String remoteid;
    public String title;
    public String magazineVisibility;
    public String socialId;
    public Author author;
    public String service;
    public String magazineTarget;
    public String partnerId;
    public Image brick;
    public String type;
    public boolean isBlockingAuthor;

    public String getImage() {
        // Unwraps the Image into its string form, or returns null when no image is set.
        return image != null ? image.getImage() : null;
    }
}
