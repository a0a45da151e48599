/*
 * Drawer item showing the current guide edition, filled in from FlipboardManager when it is
 * constructed.
 */
package flipboard.model;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
 * Item to show current guide edition and switch guide edition.
 */
public class GuideSwitch extends ContentDrawerListItemBase {

    public GuideSwitch() {
        // FlipboardManager must already be set up, because the title comes from its current
        // edition and the description from its app context.
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        title = flipboardManager.currentEdition.displayName;
        description = String.valueOf(flipboardManager.appContext.getString(R.string.choose_your_content_guide_edition));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
