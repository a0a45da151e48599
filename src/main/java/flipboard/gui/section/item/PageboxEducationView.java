/*
 * Education card for a pagebox that turns the type in the pagebox's render hints into a call to
 * action. setPagebox stores the pagebox and its hints and hands the type string to the base class
 * as the item. bindItem then fills the title, body, button label and background from them. onClick
 * logs a usage event and opens the screen that matches the same type, while bind only records the
 * section id for that event.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.R;
import flipboard.gui.GenericEducationView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

public final class PageboxEducationView extends GenericEducationView<String>
        implements View.OnClickListener, PageboxItemView {

    /**
     * Remote id of the bound section; it stays null when bind gets a null section, and is then
     * sent as null in the tap event.
     */
    private String sectionId;

    public PageboxEducationView(Context context) {
        super(context);
    }

    private SidebarGroup pagebox;
    /**
     * Kept alongside pagebox because bindItem and onClick both read its type, background image and
     * page index.
     */
    private SidebarGroup.RenderHints pageboxHints;

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        // Register as a click listener so we can take action on our own
        ButterKnife.bind(this);
        backgroundImageView.setOnClickListener(this);
        // The background image and the button share one handler, so tapping either does the same
        // thing.
        buttonView.setOnClickListener(this);
    }

    @Override
    public final void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
        // bindItem and onClick both dereference pagebox and pageboxHints, so this must run before
        // either.
        this.pageboxHints = pagebox.getPageboxHints();
        setItem(pageboxHints.type);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        if (section != null) {
            sectionId = section.tocSection.getRemoteid();
        }
    }

    @Override
    public final FeedItem getItem() {
        return null;
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionId, View.OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int topOffset) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    public final void onClick(View view) {
        // A tap before any item is set does nothing, not even logging.
        if (item != null) {
            // Log the click before doing anything else
            UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                        .set(UsageEvent.CommonEventData.section_id, sectionId)
                        .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                        .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                        .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                        .submit();

            // The cases match those in bindItem; any other type is still logged but opens nothing.
            switch (item) {
                case "pageboxCreateAccount": {
                    AccountLoginActivity.launchFromContext(getContext(), false, "pagebox");
                    break;
                }
                case "pageboxAddService": {
                    String title = getResources().getString(R.string.your_accounts);
                    Intent intent = GenericFragmentActivity.createIntent(getContext(), title, 2, "pagebox");
                    getContext().startActivity(intent);
                    break;
                }
                case "pageboxFindFriends": {
                    // Opens people search for the current user's uid.
                    Navigator.openFindPeople(getContext(), FlipboardManager.getInstance().getCurrentUser().uid, "pagebox");
                    break;
                }
                case "pageboxCompleteProfile": {
                    Intent intent = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(intent);
                    break;
                }
                default: {
                }
            }
        }
    }

    @Override
    public final void bindItem() {
        int buttonTextId;
        // Switching on a String needs a non-null item, so setPagebox must have set one first.
        switch (item) {
            case "pageboxCreateAccount": {
                buttonTextId = R.string.edu_create_an_account_button;
                break;
            }
            case "pageboxAddService": {
                buttonTextId = R.string.edu_add_social_account_button;
                break;
            }
            case "pageboxFindFriends": {
                buttonTextId = R.string.edu_find_friends_button;
                break;
            }
            case "pageboxCompleteProfile": {
                buttonTextId = R.string.edit_profile;
                break;
            }
            default: {
                // An unknown type leaves the button label empty.
                buttonTextId = 0;
            }
        }

        titleTextView.setText(pagebox.title);
        bodyTextView.setText(pagebox.description);
        // Checking for 0 skips getString, which would throw Resources.NotFoundException for that
        // id.
        buttonView.setText(buttonTextId != 0 ? getResources().getString(buttonTextId) : "");
        ImageManager.createBuilder(getContext())
                .load(pageboxHints.backgroundImage)
                .loadIntoMediaView(backgroundImageView);
        // The header icon is the same drawable for every type.
        headerIconView.setImageResource(R.drawable.appwidget_f_logo);
    }
}
