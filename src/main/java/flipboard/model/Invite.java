/*
 * Data for an invite: the service, the inviting author, the title and magazine target, and the
 * invite token.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class Invite extends BaseModel {
    public String service;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    public String title;
    public String magazineTarget;
    public String inviteToken;
}
