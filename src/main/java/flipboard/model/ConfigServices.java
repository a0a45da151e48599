/*
 * Holds the two service lists filled from the parsed services file: the general services and the
 * read-later ones.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * The content of services.json: the services the app can show and sign in to, and the read-later
 * services.
 */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;
}
