/*
 * Describes a section offered at first run, with its title, image names, preselection flag, remote
 * id, feed type and position.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FirstRunSection extends BaseModel {
    public String title;
    public String description;
    public String selectedImageName;
    public String maskImageName;
    public boolean preselected;
    public String remoteid;
    public String feedType;
    public String position;

    public String imageURL;
}
