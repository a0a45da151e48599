/*
 * Response to a section-shortening request; getPermalink returns meta.permalink, or null when the
 * response carried no meta object.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public ShortenSectionResponseMeta meta;

    public static class ShortenSectionResponseMeta extends BaseModel {
        public String permalink;
    }

    public String getPermalink() {
        return meta != null ? meta.permalink : null;
    }
}
