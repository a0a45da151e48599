/*
 * Shows a magazine's owner and contributors in a searchable list, opens a profile on tap, and lets
 * the magazine's owner remove contributors with an undo. The inner adapter flattens the section
 * into header, owner and member rows, keeping a full list and a visible list that the search
 * filter narrows. A confirmed long press makes removeWithUndo hide the entry locally and record it
 * in pendingRemoval. commitRemoval sends it when the undo snackbar is dismissed or the fragment
 * resumes. Undo or a server error rebuilds the lists from the section's contributors.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FollowButton;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class MagazineContributorsFragment extends LifecycleFragment {
    /**
     * Magazine resolved in onCreate; its contributors list is the source every populate call
     * rebuilds from.
     */
    Section section;
    ContributorsAdapter adapter;

    /**
     * Contributor hidden locally but not yet removed on the server, or null when nothing is
     * pending.
     */
    Commentary pendingRemoval;
    /**
     * True only when the current user owns the section; gates the invite menu item and long-press
     * removal.
     */
    boolean canEdit;

    @BindView(R.id.magazine_contributors_list)
    ListView contributorsListView;
    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle bundle = new Bundle();
        // The section id travels in the arguments bundle so onCreate can read it back, including
        // after the fragment is recreated.
        bundle.putString("extra_section_id", sectionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String sectionId = getArguments().getString("extra_section_id");
        section = FlipboardManager.getInstance().getCurrentUser().getOrCreateSection(sectionId, "magazine", null, null, null);
        canEdit = section.isOwnedBy(FlipboardManager.getInstance().getCurrentUser());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_contributors, container, false);
        ButterKnife.bind(this, view);
        toolbar.setTitle(R.string.manage_people_title);
        // The adapter is first created here, and onCreateOptionsMenu reads its count, so that
        // method relies on this having run.
        adapter = new ContributorsAdapter();
        adapter.populate(section);
        contributorsListView.setAdapter(adapter);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar field was bound in onCreateView, which the fragment lifecycle runs before
        // this callback.
        getHostActivity().setSupportActionBar(toolbar);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A removal still waiting on its undo snackbar is sent as soon as the fragment comes back
        // to the foreground.
        commitRemoval();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contributors, menu);
        if (!canEdit) {
            menu.removeItem(R.id.menu_invite_contributors);
        }
        // Search appears only with ten or more rows, counting both headers and the owner row; for
        // example, seven members give 3 + 7 = 10 rows, enough to show it.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchItem);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to the SearchView's default handling,
                    // since filtering already follows each text change.
                    return false;
                }

                @Override
                public final boolean onQueryTextChange(String query) {
                    // Each change reruns the adapter's filter over the full row list.
                    adapter.getFilter().filter(query);
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses the search field and empties its text.
                    if (hasFocus == false) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_invite_contributors: {
                // Reachable only for editors, because the item is removed from the menu otherwise.
                ShareHelper.inviteContributor(getHostActivity(), section, "magazine_contributors");
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * contributors holds the full row list built by populate and visibleContributors the subset on
     * screen; the position-based lookups all read visibleContributors.
     */
    final class ContributorsAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> contributors;
        final List<Commentary> visibleContributors;

        ContributorsAdapter() {
            this.contributors = new ArrayList<>();
            this.visibleContributors = new ArrayList<>();
        }

        /**
         * Rebuilds both lists in order: a header, the owner row, a member-count header, then the
         * section's contributors as given. The visible list is reset to everything, so any active
         * search result is dropped.
         */
        public final void populate(Section sect) {
            List<Commentary> commentaries = sect.contributors;
            visibleContributors.clear();
            contributors.clear();

            Commentary magazineOwnerHeader = new Commentary();
            magazineOwnerHeader.type = "header";
            magazineOwnerHeader.authorDisplayName = FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_owner);
            contributors.add(magazineOwnerHeader);

            Commentary magazineOwner = new Commentary();
            magazineOwner.type = "owner";
            magazineOwner.authorDisplayName = sect.getAuthorDisplayName();
            FeedItem cover = sect.tocItem;
            // Without a cover item the owner row keeps only its display name, with no avatar or
            // username.
            if (cover != null) {
                magazineOwner.authorImage = cover.getPrimaryItem().getAuthorImage();
                magazineOwner.authorUsername = cover.getPrimaryItem().getAuthorUsername();
            }
            contributors.add(magazineOwner);

            Commentary membersHeader = new Commentary();
            membersHeader.type = "header";
            int numberOfMembers = commentaries.size();
            // Exactly one member uses the singular string; any other count, zero included, fills
            // the plural format, e.g. 4 members formats it with 4.
            if (numberOfMembers == 1) {
                membersHeader.authorDisplayName = FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                membersHeader.authorDisplayName = Formatter.format(FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_members_plural_format), numberOfMembers);
            }
            contributors.add(membersHeader);
            contributors.addAll(commentaries);

            visibleContributors.addAll(contributors);
        }

        @Override
        public final int getCount() {
            return visibleContributors.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEntry(position);
        }

        private Commentary getEntry(int position) {
            return visibleContributors.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions in the visible list, so they shift whenever filtering or a removal
            // changes it.
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Two types, contributor rows (0) and headers (1), let the ListView hand each kind
            // only its own recycled views, so the tag cast in getView matches the layout.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return "header".equals(getEntry(position).type) ? 1 : 0;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Header rows cannot be pressed or selected.
            return !"header".equals(getEntry(position).type);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final Commentary entry = getEntry(position);
            if (getItemViewType(position) == 0) {
                ContributorRow row;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_default, null);
                    row = new ContributorRow(convertView);
                    // The holder rides on the view's tag so a recycled view reuses its bound
                    // fields instead of looking them up again.
                    convertView.setTag(row);
                } else {
                    row = (ContributorRow) convertView.getTag();
                }

                // The holder records its current entry so its click handlers act on the row now
                // shown, not the one the view was first built for.
                row.commentary = entry;
                row.fullNameTextView.setText(entry.authorDisplayName);
                row.usernameTextView.setText(entry.authorUsername);
                // Reset before each load because the view may be recycled from another row.
                row.avatarIconView.reset();
                final flipboard.model.Image avatarUrl = entry.authorImage;
                ImageManager.createBuilder(getFragment().getContext()).circle().placeholder(R.drawable.avatar_default).load(avatarUrl).loadIntoMediaView(row.avatarIconView);
                // The follow button targets the section of the first link; rows with a null or
                // empty link list hide it.
                if (entry.sectionLinks != null && !entry.sectionLinks.isEmpty()) {
                    row.followButton.setSection(FlipboardManager.getInstance().getCurrentUser().sectionForLink(entry.sectionLinks.get(0)));
                    row.followButton.setVisibility(View.VISIBLE);
                } else {
                    row.followButton.setVisibility(View.GONE);
                }
            } else {
                HeaderRow row;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_header, null);
                    row = new HeaderRow(convertView);
                    convertView.setTag(row);
                } else {
                    row = (HeaderRow) convertView.getTag();
                }
                row.headerTextView.setText(entry.authorDisplayName);
            }
            return convertView;
        }

        class ContributorRow implements View.OnClickListener, View.OnLongClickListener {
            @BindView(R.id.toptext)
            FLTextView2 fullNameTextView;
            @BindView(R.id.bottomtext)
            FLTextView2 usernameTextView;
            @BindView(R.id.listview_icon)
            FLMediaView avatarIconView;
            @BindView(R.id.follow_button)
            FollowButton followButton;

            Commentary commentary;

            ContributorRow(View convertView) {
                ButterKnife.bind(this, convertView);
                convertView.setBackgroundResource(R.drawable.rich_item_grey_selector);
                // Click and long-click go through the holder, which reads commentary at the moment
                // of the event.
                convertView.setOnClickListener(this);
                convertView.setOnLongClickListener(this);
                int iconSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams avatarIconParams = avatarIconView.getLayoutParams();
                // Forces the avatar to a square of the row icon size.
                avatarIconParams.width = avatarIconParams.height = iconSize;
                avatarIconView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            @Override
            public void onClick(View v) {
                MagazineContributorsFragment fragment = getFragment();
                // Nothing to open until getView has assigned an entry.
                if (commentary == null) {
                    return;
                }
                FeedSectionLink link = null;
                // populate builds the owner row without section links, so its target comes from
                // the magazine's profile link instead.
                if (commentary.type.equals("owner")) {
                    link = section.getMeta().getProfileSectionLink();
                } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                    link = commentary.sectionLinks.get(0);
                }
                if (link != null) {
                    Navigator.openSectionLink(fragment.getActivity(), link, "contributor_list");
                }
            }

            @Override
            public boolean onLongClick(View v) {
                final MagazineContributorsFragment fragment = getFragment();
                // Only editors can remove, and never the owner row; returning false leaves the
                // long press unhandled.
                if (!canEdit || "owner".equals(commentary.type)) {
                    return false;
                }

                // Captured so the confirmation acts on this contributor even if the row is rebound
                // before the action is tapped.
                final Commentary contributor = commentary;

                // Ask for confirmation before removing the contributor
                com.nispok.snackbar.Snackbar snackbar = com.nispok.snackbar.Snackbar.with(fragment.getActivity());
                snackbar.duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_LONG);
                com.nispok.snackbar.Snackbar textSnackbar = snackbar.colorResource(R.color.white).text(R.string.manage_people_remove_member).textColorResource(R.color.text_black);
                textSnackbar.textTypeface(FlipboardManager.getInstance().getMediumTypeface());
                com.nispok.snackbar.Snackbar actionSnackbar = textSnackbar.actionLabel(R.string.remove_button).actionColorResource(R.color.red);
                actionSnackbar.actionLabelTypeface(FlipboardManager.getInstance().getMediumTypeface());
                actionSnackbar.actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
                    @Override
                    public final void onActionClicked(com.nispok.snackbar.Snackbar clicked) {
                        // Confirming only hides the entry and opens the undo window; nothing is
                        // sent yet.
                        fragment.removeWithUndo(contributor);
                    }
                });
                com.nispok.snackbar.Snackbar attachedSnackbar = actionSnackbar.attachToAbsListView(fragment.contributorsListView);
                // With swipe dismissal off, the user can dismiss it only through its timeout or
                // its action.
                attachedSnackbar.swipeToDismiss(false);
                com.nispok.snackbar.SnackbarManager.show(attachedSnackbar);
                // True consumes the long press so a click does not also fire.
                return true;
            }
        }

        class HeaderRow {
            @BindView(R.id.title)
            FLTextView2 headerTextView;

            HeaderRow(View convertView) {
                ButterKnife.bind(this, convertView);
            }
        }

        /**
         * Gives the nested row classes access to the enclosing fragment.
         */
        private MagazineContributorsFragment getFragment() {
            return MagazineContributorsFragment.this;
        }

        @Override
        public final Filter getFilter() {
            // A new Filter per call; the framework runs performFiltering off the main thread and
            // publishResults on it.
            return new Filter() {
                @Override
                protected final FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> results;
                    // An empty query returns the full list itself, restoring every row.
                    if (constraint.length() == 0) {
                        results = contributors;
                    } else {
                        results = new ArrayList<>();
                        String query = constraint.toString().toLowerCase();
                        for (Commentary contributor : contributors) {
                            // Case-insensitive substring match on the display name, header rows
                            // included, so a header stays only if its own text matches; e.g. "an"
                            // matches "Jan" and "ANNA".
                            if (contributor.authorDisplayName.toLowerCase().contains(query)) {
                                results.add(contributor);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = results;
                    filterResults.count = results.size();
                    return filterResults;
                }

                @Override
                protected final void publishResults(CharSequence constraint, FilterResults results) {
                    visibleContributors.clear();
                    visibleContributors.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }

    // Hides the contributor locally and offers an undo before the removal is sent
    void removeWithUndo(Commentary contributor) {
        // Recorded first so commitRemoval or the undo action can find it later.
        pendingRemoval = contributor;
        adapter.visibleContributors.remove(contributor);
        // Only the adapter's lists lose the entry; section.contributors keeps it, which is what
        // lets undo restore it by repopulating.
        adapter.contributors.remove(contributor);
        adapter.notifyDataSetChanged();

        com.nispok.snackbar.Snackbar snackbar = com.nispok.snackbar.Snackbar.with(getActivity());
        // Indefinite, so the undo stays on offer until the snackbar is dismissed, and that
        // dismissal is what sends the removal.
        snackbar.duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE);
        com.nispok.snackbar.Snackbar textSnackbar = snackbar.colorResource(R.color.white).text(R.string.manage_people_removed_member_singular_format).textColorResource(R.color.text_black);
        textSnackbar.textTypeface(FlipboardManager.getInstance().getMediumTypeface());
        com.nispok.snackbar.Snackbar actionSnackbar = textSnackbar.actionLabel(R.string.undo_button).actionColorResource(R.color.blue);
        actionSnackbar.actionLabelTypeface(FlipboardManager.getInstance().getMediumTypeface());
        actionSnackbar.actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
            @Override
            public final void onActionClicked(com.nispok.snackbar.Snackbar clicked) {
                // Clearing pendingRemoval first means any later commitRemoval, from onDismissed or
                // onResume, sends nothing.
                pendingRemoval = null;
                // Rebuilds from the unchanged section list, which brings the contributor back.
                adapter.populate(section);
                adapter.notifyDataSetChanged();
            }
        });
        actionSnackbar.eventListener(new com.nispok.snackbar.listeners.EventListenerAdapter() {
            @Override
            public final void onDismissed(com.nispok.snackbar.Snackbar dismissed) {
                // Dismissal ends the undo window and commits whatever is still pending.
                commitRemoval();
            }
        });
        com.nispok.snackbar.Snackbar attachedSnackbar = actionSnackbar.attachToAbsListView(contributorsListView);
        attachedSnackbar.swipeToDismiss(false);
        com.nispok.snackbar.SnackbarManager.show(attachedSnackbar);
    }

    void commitRemoval() {
        if (pendingRemoval != null) {
            final Commentary contributor = pendingRemoval;
            // Cleared before the request so a second call, e.g. a dismissal followed by onResume,
            // does not send it again.
            pendingRemoval = null;
            String magazineTarget = section.getMeta().getMagazineTarget();
            if (magazineTarget == null) {
                throw new NullPointerException();
            }
            section.removeContributor(magazineTarget, contributor, new FlapService.ResultCallback() {
                @Override
                public final void onSuccess(Object result) {}

                @Override
                public final void onError(String message) {
                    FlipboardActivity activity = getHostActivity();
                    // The toast appears only while the host activity exists and is resumed.
                    if (activity != null && activity.resumed) {
                        Toaster.showTextToast(activity, activity.getString(R.string.please_try_again_later));
                    }

                    // rebuild contributor list from source, on the main thread the list reads it on
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Rebuilds both lists from section.contributors so the rows match the
                            // section again after the failed request.
                            adapter.populate(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }
}
