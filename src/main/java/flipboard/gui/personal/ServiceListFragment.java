/*
 * Lists the sections and folders a connected service offers, in a content drawer view with a
 * toolbar. When a page key is passed, the lists come from the server and are added on the UI
 * thread; otherwise the children of a SectionListItem passed as JSON are shown. Tapping a feed
 * opens its section, adding it to the user first if needed, and tapping a folder opens a deeper
 * list. The options menu holds the user's web links for the service plus a sign-out or remove
 * entry that asks for confirmation before logging out.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceListActivity;
import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.model.WebLink;
import flipboard.service.Account;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.util.FlipboardUtils;
import flipboard.util.Navigator;

import java.util.List;

/**
 * Displays a list of available sections for a service.
 */
public class ServiceListFragment extends LifecycleFragment implements AdapterView.OnItemClickListener {
    @BindView(R.id.menu_list_common)
    ListView serviceList;
    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    /**
     * Read from the arguments in onCreateView; the options menu and signOut rely on it, so they
     * only work after the view was created.
     */
    String serviceId;
    /**
     * Set only on the page-key path, so a list built from JSON always shows the sign-out wording,
     * even for googlereader.
     */
    private boolean isGoogleReader;

    /**
     * Creates a new instance. If a pageKey is given, the lists on that page are loaded
     * remotely; otherwise the children of the JSON-encoded sectionListItem are shown.
     */
    public static ServiceListFragment newInstance(String service, String pageKey, String title, String sectionListItem) {
        // These keys are read back in onCreateView, so renaming one here breaks that lookup.
        Bundle args = new Bundle();
        args.putString("service_id", service);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", sectionListItem);
        ServiceListFragment fragment = new ServiceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated drawer is both the returned root and the bind target, so the toolbar and
        // list must be inside content_drawer_menu.
        final ContentDrawerView contentDrawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
        ButterKnife.bind(this, contentDrawerView);
        // getHostActivity must not be null here, as the toolbar is installed as its action bar
        // before anything else runs.
        getHostActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        serviceId = bundle.getString("service_id");
        // The service is needed on the page-key path for the title fallback and the request; the
        // JSON path does not use it.
        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        serviceList.setOnItemClickListener(this);
        String title = bundle.getString("title");
        String pageKey = bundle.getString("pageKey");
        // TextUtils.isEmpty treats a null and an empty key the same, so both take the JSON path.
        if (TextUtils.isEmpty(pageKey)) {
            toolbar.setTitle(title);
            String json = bundle.getString("sectionListItem");
            // When fromJson yields null nothing is added and the list stays empty, without the
            // no-items message.
            SectionListItem sectionListItem = JsonHelper.fromJson(json, SectionListItem.class);
            if (sectionListItem != null) {
                for (ContentDrawerListItem listItem : sectionListItem.getChildren()) {
                    contentDrawerView.adapter.addItem(listItem);
                }
            }
        } else {
            // A null title falls back to the service name, so a config service must exist for this
            // id.
            toolbar.setTitle(title == null ? service.getName() : title);
            isGoogleReader = serviceId.equals("googlereader");
            pageKey = bundle.getString("pageKey");
            User user = FlipboardManager.getInstance().getCurrentUser();
            // Rows arrive through this callback: a successful non-empty result is posted to the UI
            // thread by deliverItems, while a null, empty or failed result shows the no-items
            // message.
            FlipboardManager.getInstance().flapClientCore.getSectionLists(user, service, pageKey, new FlapService.SectionListCallback() {
                @Override
                public final void onSuccess(SectionListResult result) {
                    List<ContentDrawerListItem> items = result.getItems();
                    if (items == null || items.isEmpty()) {
                        contentDrawerView.showNoItemsMessage();
                        return;
                    }
                    // For the flipboard service the user's flipboard account is shown as the first
                    // row, ahead of the fetched lists.
                    if (service.id.equals("flipboard")) {
                        Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
                        deliverItems(items, result.pageKey, account);
                    } else {
                        deliverItems(items, result.pageKey, null);
                    }
                }

                @Override
                public final void onError(String errorMessage) {
                    contentDrawerView.showNoItemsMessage();
                }

                // Posted to the UI thread as one runnable: the optional account row, then the page
                // key the result returned, then the items in order, so an account and three lists
                // give four rows.
                private void deliverItems(final List<ContentDrawerListItem> items, final String newPageKey, final Account account) {
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (account != null) {
                                contentDrawerView.adapter.addItem(account);
                            }
                            contentDrawerView.setPageKey(newPageKey);
                            for (ContentDrawerListItem item : items) {
                                contentDrawerView.adapter.addItem(item);
                            }
                        }
                    });
                }
            });
        }

        return contentDrawerView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps repeated menu creation from stacking duplicate entries.
        menu.clear();
        // Links are keyed by title hash code, so two links with the same title share one entry and
        // both menu items open the later link's URL.
        final SparseArray<String> urlsByTitleHash = new SparseArray<>();
        List<WebLink> weblinks = FlipboardManager.getInstance().getCurrentUser().getWebLinks(serviceId);
        for (WebLink link : weblinks) {
            menu.add(link.getTitle());
            urlsByTitleHash.put(link.getTitle().hashCode(), link.getUrl());
        }
        if (urlsByTitleHash.size() > 0) {
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int titleHash = item.getTitle().hashCode();
                    // Only taps whose title matches a stored link are consumed; others return
                    // false so the sign-out listener can take them.
                    if (item.getTitle() != null && urlsByTitleHash.get(titleHash) != null) {
                        FlipboardUtils.openDetailForResult(getActivity(), urlsByTitleHash.get(titleHash));
                        return true;
                    }
                    return false;
                }
            });
        }
        // The sign-out entry carries its own id, which the second listener checks, and uses the
        // remove label for googlereader and the sign-out label otherwise.
        menu.add(0, R.id.menu_sign_out, 0, isGoogleReader ? R.string.remove_button : R.string.sign_out);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_sign_out) {
                    signOut();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that aren't a SectionListItem are ignored, as are section items whose type is
        // neither feed nor folder.
        ContentDrawerListItem item = (ContentDrawerListItem) serviceList.getItemAtPosition(position);
        if (!(item instanceof SectionListItem)) {
            return;
        }
        SectionListItem sectionListItem = (SectionListItem) item;

        if (sectionListItem.type.equals("feed")) {
            // An existing section with this remote id is reused; otherwise one is built from the
            // row and added to the user, so a later tap finds it.
            Section modelSection = FlipboardManager.getInstance().getCurrentUser().findSection(sectionListItem.remoteid.toString());
            if (modelSection != null) {
                Navigator.openSection(getActivity(), modelSection, "toc");
            } else {
                modelSection = Section.fromListItem(item);
                FlipboardManager.getInstance().getCurrentUser().addSection(modelSection);
                Navigator.openSection(getActivity(), modelSection, "toc");
            }
        } else if (sectionListItem.type.equals("folder")) {
            ConfigService service = FlipboardManager.getInstance().getConfigService(sectionListItem.service);
            // A folder without a page key opens a new ServiceListActivity carrying the row's text
            // form and title; one with a page key opens a service list that loads that page.
            if (sectionListItem.pageKey == null) {
                Context context = getActivity();
                Intent intent = new Intent(context, ServiceListActivity.class);
                intent.putExtra("key_account_id", service.id);
                intent.putExtra("key_section_list_item", sectionListItem.toString());
                intent.putExtra("key_title", sectionListItem.getTitle());
                context.startActivity(intent);
            } else {
                Navigator.openServiceList(getActivity(), service, sectionListItem.pageKey, sectionListItem.getTitle());
            }
        }
    }

    public void signOut() {
        // No dialog is shown while FlipboardManager has taps disabled.
        if (FlipboardManager.getInstance().clicksDisabled()) {
            return;
        }
        // Needs a config service for serviceId, as its name fills the sign-out title and message.
        String accountName = FlipboardManager.getInstance().getConfigService(serviceId).getName();
        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setNeutralText(R.string.cancel_button);
        // Three dialogs: googlereader is removed with logoutService, the flipboard service signs
        // the whole user out via logout, and any other service is signed out with logoutService;
        // each then finishes the activity.
        if (isGoogleReader) {
            dialog.title = activity.getString(R.string.confirm_remove_gr_title);
            dialog.message = activity.getString(R.string.confirm_remove_gr_msg);
            dialog.setPositiveText(R.string.remove_button);
            dialog.listener = new DialogListenerAdapter() {
                @Override
                public final void onPositive(DialogFragment dialogInterface) {
                    dialogInterface.dismiss();
                    FlipboardManager.getInstance().logoutService(serviceId);
                    getActivity().finish();
                }
            };
        } else {
            dialog.title = Formatter.format(activity.getString(R.string.confirm_sign_out_title_format), accountName);
            dialog.setPositiveText(R.string.sign_out);
            if (serviceId != null && serviceId.equals("flipboard")) {
                dialog.setMessage(R.string.confirm_sign_out_msg_flipboard);
                dialog.listener = new DialogListenerAdapter() {
                    @Override
                    public final void onPositive(DialogFragment dialogInterface) {
                        dialogInterface.dismiss();
                        activity.finish();
                        FlipboardManager.getInstance().logout((FlipboardActivity) getActivity());
                    }
                };
            } else {
                dialog.message = Formatter.format(activity.getString(R.string.confirm_sign_out_msg_format), accountName);
                dialog.listener = new DialogListenerAdapter() {
                    @Override
                    public final void onPositive(DialogFragment dialogInterface) {
                        dialogInterface.dismiss();
                        FlipboardManager.getInstance().logoutService(serviceId);
                        getActivity().finish();
                    }
                };
            }
        }
        dialog.showIfAttached(activity.getSupportFragmentManager(), "sign_out");
    }
}
