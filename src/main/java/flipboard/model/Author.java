/*
 * Holds an author's user id, image, username and display name as plain public fields.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class Author extends BaseModel {
    public String userid;
    public Image authorImage;
    public String authorUsername;
    public String authorDisplayName;
}
