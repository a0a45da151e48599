/*
 * Generic response envelope: the payload of type T in result, along with the success flag, codes,
 * time and messages.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FlapObjectResult<T> extends BaseModel {
    public T result;
    public boolean success;
    public int code;
    public long time;
    public String message;
    public String displaymessage;
    public String errormessage;
    public int errorcode;
}
