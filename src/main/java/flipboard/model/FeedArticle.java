/*
 * Holds an article's URL, partner ID and template path as plain fields.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FeedArticle extends BaseModel {
	public String url;
	public String partnerID;

	public String templatePath;
}
