/*
 * Models a commentary response as a list of Item records, each holding social counts, a comment
 * tree and paging keys; getProfileMetrics reads only the first item. Item methods merge comment
 * lists by id, remove a comment anywhere in the reply tree held in referredByItems while keeping
 * commentCount in step, and compare counts, metrics and global stats to tell whether a refresh
 * changed anything.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.model.flapresponse.CommentaryStats;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The response when asking for commentary from the flap.
 */
public class CommentaryResult extends FlapObjectResult {
    /**
     * These three strings are the only types getCountForType accepts; genericCount has no type
     * string.
     */
    public static final String TYPE_COMMENT = "comments";
    public static final String TYPE_LIKE = "likes";
    public static final String TYPE_SHARE = "shares";

    public List<Item> items;

    public List<Metric> getProfileMetrics() {
        // Returns null, not an empty list, when there are no items; profileMetrics of any later
        // item is ignored.
        return items != null && !items.isEmpty() ? items.get(0).profileMetrics : null;
    }

    public static class Item extends BaseModel {
        public int authorFollowerCount;
        public int likeCount;
        public int shareCount;
        public int commentCount;
        public int genericCount;
        public List<Commentary> commentary;
        public CommentaryStats global;
        public String likesPageKey;
        public String commentsPageKey;
        public String sharesPageKey;
        public FeedItem item;
        public String id;
        public List<Metric> profileMetrics;
        public List<String> metrics;
        public long ttl;
        public int subscribersCount;

        public static Item make() {
            Item item = new Item();
            // The empty list lets withActivity, removeComment and anyActivity, which all
            // dereference commentary, run on a fresh item.
            item.commentary = new ArrayList<>();
            return item;
        }

        /** Takes all the metadata from another item (like counts) and computes a merged list of activity. */
        public Item withActivity(Item other) {
            // Changes and returns other, keeping its counts and keys; both lists must be non-null.
            // Example: other holds ids a,b and this holds b,c, so other ends with a,b,c.
            Set<String> existingIds = new HashSet<>(other.commentary.size());
            for (Commentary comment : other.commentary) {
                existingIds.add(comment.id);
            }
            for (Commentary comment : this.commentary){
                if (existingIds.add(comment.id)) {
                    other.commentary.add(comment);
                }
            }
            return other;
        }

        public void removeComment(Commentary comment) {
            // List.remove matches by equals; a top-level hit decrements commentCount, otherwise
            // every reply branch is searched.
            if (this.commentary.remove(comment)) {
                this.commentCount--;
            } else {
                for (Commentary subComment : this.commentary) {
                    recursiveRemoveComment(comment, subComment);
                }
            }
        }

        private void recursiveRemoveComment(Commentary commentToRemove, Commentary rootComment) {
            if (rootComment.referredByItems != null) {
                // A match at this level is removed and counted; only when there is none does the
                // search go a level deeper.
                if (rootComment.referredByItems.remove(commentToRemove)) {
                    this.commentCount--;
                } else {
                    for (Commentary refComment : rootComment.referredByItems) {
                        recursiveRemoveComment(commentToRemove, refComment);
                    }
                }
            }
        }

        public boolean anyActivity() {
            // Example: all counts zero but one commentary entry still gives true.
            return commentCount + likeCount + shareCount + genericCount > 0 || commentary.size() > 0;
        }

        /** Return true if metrics have changed (global or social). */
        public boolean hasChanged(Item other) {
            // authorFollowerCount, subscribersCount, ttl and commentary are not compared; two null
            // metrics lists count as equal.
            return this.commentCount != other.commentCount ||
                    this.likeCount != other.likeCount ||
                    this.shareCount != other.shareCount ||
                    this.genericCount != other.genericCount ||
                    (this.metrics == null ? other.metrics != null : !this.metrics.equals(other.metrics)) ||
                    !CommentaryStats.areEqual(this.global, other.global);
        }

        public int getCountForType(@SocialMetricType String type) {
            // A null type throws NullPointerException from the string switch, not the
            // IllegalArgumentException below.
            switch (type) {
                case CommentaryResult.TYPE_LIKE:
                    return likeCount;
                case CommentaryResult.TYPE_COMMENT:
                    return commentCount;
                case CommentaryResult.TYPE_SHARE:
                    return shareCount;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }
    }

    /**
     * SOURCE retention keeps this out of class files, so nothing checks it at run time; the switch
     * default rejects other strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialMetricType {
    }
}
