/*
 * Plain record of one edition's name, language, locale and current flag.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class ConfigEdition extends BaseModel {
    public boolean currentEdition;

    public String displayName;

    public String language;

    public String locale;
}
