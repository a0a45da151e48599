/*
 * Holds one social activity on an item, such as a like, comment, share or facepile, along with the
 * acting author and links to related sections. The type string selects which is* check matches.
 * The vote state is stored as a lowercase string and exposed as the CommentVote enum.
 */
package flipboard.model;

import java.util.List;

public class Commentary {
    public String authorDescription;
    public String authorDisplayName;
    public Image authorImage;
    public String authorUsername;
    public boolean canDelete;
    public int commentCount;
    public boolean connection;
    public long dateCreated;
    public String id;
    public String parentCommentId;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    public String service;
    public String sourceURL;
    public String text;
    public String type;
    public String userid;
    public boolean hidden;
    /**
     * Transient, so serialization skips it.
     */
    public transient boolean isResponse;
    /**
     * Holds "up", "down" or anything else, which reads back as NONE.
     */
    private String userVoteState;

    public static final String LIKE = "like";
    public static final String COMMENT = "comment";
    public static final String SHARE = "share";
    public static final String FACEPILE = "facepile";

    public enum CommentVote {
        UP,
        DOWN,
        NONE
    }

    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            // Returns the first author link in list order; the method returns null when the list
            // is null or has no author link.
            for (FeedSectionLink feedSectionLink : sectionLinks) {
                if (feedSectionLink.isAuthor()) {
                    return feedSectionLink;
                }
            }
        }
        return null;
    }

    public FeedSectionLink findMagazineSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink feedSectionLink : sectionLinks) {
                // Returns the first magazine link in list order, or null.
                if (feedSectionLink.isMagazine()) {
                    return feedSectionLink;
                }
            }
        }
        return null;
    }

    public boolean isLike() {
        return LIKE.equals(type);
    }

    public boolean isComment() {
        return COMMENT.equals(type);
    }

    public boolean isShare() {
        return SHARE.equals(type);
    }

    public boolean isFacepile() {
        return FACEPILE.equals(type);
    }

    public CommentVote getCommentVoteState() {
        // Any value other than "up" or "down", including null, maps to NONE.
        if ("up".equals(userVoteState)) {
            return CommentVote.UP;
        } else if ("down".equals(userVoteState)) {
            return CommentVote.DOWN;
        } else {
            return CommentVote.NONE;
        }
    }

    public void setUserVoteState(CommentVote commentVote) {
        // Writes the lowercase enum name, so UP becomes "up" and reads back as UP; NONE is stored
        // as "none". A null argument throws NullPointerException.
        this.userVoteState = commentVote.name().toLowerCase();
    }
}
