/*
 * Common status and error fields that the shortening responses extend.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
    public long time;
    public int code;
}
