/*
 * Holds the user's services, read-later services, name, id, experiments and state revisions;
 * StateRevisions carries a single user revision string.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;
import java.util.Map;

//the model for user data
public class UserServices extends BaseModel {
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public String name;
    public long userid;
    public StateRevisions stateRevisions;
    public Map<String, Object> experiments;

    public static class StateRevisions extends BaseModel {
        public String user;
    }

}
