/*
 * Holds identity fields for one identifier; the constructor sets only the identifier.
 */
package com.helpshift.support.models;

/**
 * Models a user identity
 */
public final class UserIdentity {
    public String identifier;
    public String profileId;
    public String userId;
    public String deviceId;
    public String name;
    public String email;
    public String salt;
    public Long serverId;

    /**
     * Creates an identity for the given identifier
     */
    public UserIdentity(String identifier) {
        this.identifier = identifier;
    }

    public final String getUniqueKey() {
        // For identifier "abc" with no salt set, this returns "abc_null".
        return identifier + "_" + salt;
    }

    @Override
    public final String toString() {
        // An unset serverId prints as "null" because the field is a boxed Long.
        return "id:" + serverId
                + ", IDENTIFIER:" + identifier
                + ", profileId:" + profileId
                + ", name:" + name
                + ", email:" + email
                + ", salt:" + salt
                + ", uid:" + userId
                + ", did:" + deviceId;
    }
}
