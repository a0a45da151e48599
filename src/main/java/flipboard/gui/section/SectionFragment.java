/*
 * Shows a section's magazines in a RecyclerView grid and opens a magazine when its tile is tapped.
 * newInstance stores the section id and navigation source in the arguments. onCreate reads them
 * back and resolves the section through the current user, creating it if needed. onCreateView then
 * asks the section for its sidebar groups and fills the grid controller from the first group that
 * holds magazines. The fragment expects to be created through newInstance, because onCreateView
 * uses the section set in onCreate.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.gui.section.adapter.MagazineGridController;
import flipboard.gui.section.adapter.MagazineGridItem;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Navigator;

import java.util.List;

public final class SectionFragment extends LifecycleFragment {
    private Section section;
    /**
     * Navigation source passed on when a magazine is opened; read from the arguments in onCreate
     * and used by the tile click listener.
     */
    String navFrom;

    public static SectionFragment newInstance(String sectionId, String navFrom) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.navFrom = getArguments().getString("argument_nav_from");
            String id = getArguments().getString("argument_section_id");
            this.section = FlipboardManager.getInstance().getCurrentUser().getOrCreateSection(id, null, null, null, null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());

        final MagazineGridController controller = new MagazineGridController(recyclerView, false, false, null);
        controller.optionsListener = new MagazineGridController.OptionsListener() {
            @Override
            public final void onTileClick(MagazineGridItem item) {
                // The cast holds because the only items this fragment adds to the controller are
                // MagazineListItem instances.
                Navigator.openMagazine(getActivity(), ((MagazineGridItem.MagazineListItem) item).getMagazine(), navFrom);
            }
        };

        section.loadSidebarGroups().subscribe(new rx.functions.Action1() {
            @Override
            public final void call(Object result) {
                List sidebarGroups = (List) result;
                List<Magazine> magazines;
                // A null result leaves the grid as it is.
                if (sidebarGroups == null) {
                    return;
                }
                for (Object entry : sidebarGroups) {
                    SidebarGroup group = (SidebarGroup) entry;
                    // Only the first group that has items and is of magazine usage type is used;
                    // the return below skips any later groups.
                    if (group.items != null && group.isMagazineUsageType()) {
                        magazines = ConversionHelper.feedItemListToMagazineList(group.items);
                        // Items are cleared before refilling, so a second emission replaces the
                        // grid instead of appending to it; a null conversion result leaves the
                        // grid empty.
                        controller.loading = false;
                        controller.items.clear();
                        if (magazines != null) {
                            for (Magazine magazine : magazines) {
                                controller.items.add(new MagazineGridItem.MagazineListItem(magazine));
                            }
                        }
                        // notifies the adapter's observers that the data set changed
                        controller.adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        });

        return recyclerView;
    }
}
