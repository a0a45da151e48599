/*
 * Response holding a list of ads with a success flag, code, time and error message.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class FlintObject extends BaseModel {
    public List<Ad> ads;
    public boolean success;
    public int code;
    public long time;
    public String errormessage;
}
