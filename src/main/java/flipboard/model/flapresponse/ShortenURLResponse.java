/*
 * Response to a URL-shortening request; getLongUrl returns meta.url, or null when meta is absent.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
    public Meta meta;

    public static class Meta extends BaseModel {
        public String url;
    }

    public String getLongUrl() {
        return meta != null ? meta.url : null;
    }
}
