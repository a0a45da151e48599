/*
 * Holds string keys that name individual hints; Id declares no retention, so it defaults to class
 * retention.
 */
package flipboard.model;

public class HintType {

    public @interface Id {
    }

    public static final String NYT_SECTIONS = "hint_nyt_sections";
    public static final String PROFILE_TOC_MAGAZINE_OPTIONS = "hint_profile_toc_magazine_options";
    public static final String PROFILE_TOC_TILE_OPTIONS = "hint_profile_toc_tile_options";
    public static final String ITEM_FLIPS = "hint_item_flips";

}
