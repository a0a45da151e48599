package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;
import java.util.Map;

/**
 * The server may nest the real data in userInfo. Call get() before reading fields.
 */
public class UserInfo extends FlapObjectResult {
    //the actual data for this object
    public UserInfo userInfo;
    public List<UserState.State> states;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    public boolean privateProfile;
    public LoginDetails loginDetails;
    public UserStatistics userState;
    public String userid;
    public String name;
    public Map<String, Object> experiments;

    public boolean hasToc = true;

    public UserInfo() {}

    //quick accessor that checks for wrapping in result
    public UserInfo get() {
        //this works on the premise that an un initialized user info will have a null 'userInfo'
        return userInfo != null ? userInfo : this;
    }

    /**
     * Empty when the unwrapped info has no states list or the list has no entries.
     */
    public boolean empty() {
        UserInfo detail = get();
        return detail.states == null || detail.states.size() == 0;
    }

    //sub class for login info
    public static class LoginDetails extends BaseModel {
        public int error;
        public String msg;
    }
}
