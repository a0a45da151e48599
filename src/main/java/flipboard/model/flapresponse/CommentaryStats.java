/*
 * Counts of likes, comments and shares; areEqual compares two instances field by field, treating
 * two nulls as equal and a single null as unequal.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

public class CommentaryStats extends BaseModel {
    public int likeCount;
    public int commentCount;
    public int shareCount;

    public static boolean areEqual(CommentaryStats stats0, CommentaryStats stats1) {
        if (stats0 == stats1) return true;
        if (stats0 == null || stats1 == null) return false;

        return stats0.likeCount == stats1.likeCount &&
            stats0.commentCount == stats1.commentCount &&
            stats0.shareCount == stats1.shareCount;
    }
}
