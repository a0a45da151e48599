/*
 * Carries the blocked users in items, each as a section link.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/**
 * The users the user has blocked on a service.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
