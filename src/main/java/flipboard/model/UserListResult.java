/*
 * Holds one page of users, each as a section link, with the key of the page after it.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * One page of a list of users (followers, friends to find); pageKey asks for the next page and
 * is null on the last.
 */
public class UserListResult extends BaseModel {
    public List<FeedSectionLink> items;
    public String pageKey;
}
