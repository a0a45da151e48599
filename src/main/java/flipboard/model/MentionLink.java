/*
 * Marks a user mention; the constructor always sets type to "user" and keeps the given array
 * reference as is.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class MentionLink extends BaseModel {
    public String type;
    public String id;
    public int[] textLoc;

    public MentionLink(String id, int[] textLoc) {
        this.type = "user";
        this.id = id;
        this.textLoc = textLoc;
    }
}
