/*
 * Carries one share's data through the pipeline: the source and short links, the section link, the
 * rendered image URI and the final message text.
 */
package flipboard.sharepackages;

import android.net.Uri;

import flipboard.base.BaseModel;

public final class SharePackage extends BaseModel {
    public String id; // from FeedItem#id

    public String shortURL;

    public transient String sectionUrl;

    public String sourceURL;

    public transient Uri imageUri;

    public transient String text;
}
