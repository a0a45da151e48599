package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * Config Data for First Launch Experience (FLE).
 * This data is external to the usual configuration data.
 * It is only returned in response to a first launch request for config data.
 */
public class ConfigFirstLaunch extends BaseModel {
    /**
     * Field names are capitalised to match the server's JSON keys, so renaming them breaks
     * parsing.
     */
    public List<FirstRunSection> SectionsToChooseFrom;

    public List<FirstRunSection> DefaultSections;

    public List<FirstRunSection> TopicPickerDefaultSections;
}
