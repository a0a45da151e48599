package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * Holds contentguide data from the server.
 */
public class ConfigContentGuide extends BaseModel {
    /**
     * Editions offered in the content guide, as sent by the server.
     */
    public List<ConfigEdition> editions;

    /**
     * Content guide folders, each holding sections.
     */
    public List<ConfigFolder> sections;
}
