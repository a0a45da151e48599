/*
 * Response to a URL-lengthening request, with status fields and a nested result that holds type,
 * link and url.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class LengthenURLResponse extends BaseModel {
    public boolean success;
    public int code;
    public Result result;
    public int time;

    public static class Result extends BaseModel {
        public String type;
        public String link;
        public String url;
    }

}
