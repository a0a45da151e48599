/*
 * Shows a list for choosing how densely items are displayed, both everywhere and for one section.
 * buildItems groups rows into SettingsSection objects whose first row is a header, and
 * SettingsAdapter flattens those groups into list positions. Tapping a row calls its onSelected,
 * which opens a single-choice dialog through showOverrideDialog. A changed choice is saved either
 * on the section's table-of-contents entry or as a user-state action for the global value, and
 * then the rows are rebuilt and the list refreshed. Footer texts for stored keys come from
 * getOverrideLabel.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Adapter over sections. It reads the current list on every call, so each rebuild must be
     * followed by notifyDataSetChanged.
     */
    SettingsAdapter adapter;
    ArrayList<SettingsSection> sections;
    /**
     * Store for checkbox rows in the adapter, keyed by each row's prefKey.
     */
    SharedPreferences prefs;

    @Override
    public final String getScreenName() {
        return "settings_density";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SettingsDensityActivity");
        super.onCreate(savedInstanceState);
        // Setup is skipped if the activity is already finishing.
        if (!isFinishing()) {
            setContentView(R.layout.settings_screen);
            getToolbar().setTitle(getText(R.string.settings_vc_title));
            ListView settingsList = (ListView) findViewById(R.id.settings_listview);
            this.prefs = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
            buildItems();
            this.adapter = new SettingsAdapter();
            settingsList.setAdapter(this.adapter);
            settingsList.setOnItemClickListener(this);
        }
    }

    /**
     * Maps a stored override key to display text. highDensity and lowDensity get their own labels,
     * and any other non-null key, smartDensity included, gets the auto label. A null key means no
     * override: it shows as auto for the global row (groupTitle true) and as same-as-everywhere
     * for a section row. For example, getOverrideLabel(null, false) returns the same-as-everywhere
     * text.
     */
    public static String getOverrideLabel(String key, boolean groupTitle) {
        String highDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String autoDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsGlobalLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);
        if (key == null) {
            if (groupTitle) {
                // highDensityLabel is reused here only as the return slot for the null case.
                highDensityLabel = autoDensityLabel;
            } else {
                highDensityLabel = sameAsGlobalLabel;
            }
            return highDensityLabel;
        } else if (key.equals(Section.highDensity)) {
            return highDensityLabel;
        } else {
            return key.equals(Section.lowDensity) ? lowDensityLabel : autoDensityLabel;
        }
    }

    /**
     * Rebuilds sections from scratch as one group: the header, the global density row, and a
     * section row when the target section is found. Each row captures the override key current at
     * build time, so the list must be rebuilt after any change for footers and dialog preselection
     * to update.
     */
    final void buildItems() {
        this.sections = new ArrayList<>();
        SettingsSection section = new SettingsSection(getString(R.string.prominence_override_density_display));
        this.sections.add(section);
        // The global key is read once here and captured by both of the row's overrides.
        final String mainScreenKey = FlipboardManager.getInstance().getCurrentUser().copyUserState().state.data.prominenceOverrideType;
        SettingsRow globalRow = new SettingsRow(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_global)) {
            @Override
            final String getFooter() {
                return SettingsDensityActivity.getOverrideLabel(mainScreenKey, true);
            }

            @Override
            public final void onSelected() {
                SettingsDensityActivity.this.showOverrideDialog(null, mainScreenKey);
            }
        };
        section.rows.add(globalRow);
        // Without a "sid" extra the fixed id auth/flipboard/coverstories is used. If the user has
        // no section with that id, only the global row appears.
        String sectionId = getIntent().getStringExtra("sid");
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }
        final Section targetSection = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        if (targetSection != null) {
            final String sectionOverrideKey = targetSection.tocSection.getProminenceOverrideType();
            SettingsRow sectionRow = new SettingsRow(Formatter.format(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_section), targetSection.getDisplayTitle())) {
                @Override
                final String getFooter() {
                    return SettingsDensityActivity.getOverrideLabel(sectionOverrideKey, false);
                }

                @Override
                public final void onSelected() {
                    SettingsDensityActivity.this.showOverrideDialog(targetSection, sectionOverrideKey);
                }
            };
            section.rows.add(sectionRow);
        }
    }

    /**
     * Offers the density choices and saves a changed selection. A section dialog lists
     * same-as-global (null), auto (smartDensity), high and low. The global dialog lists auto
     * (null), high and low, so a null key means something different at each level. The preselected
     * index is overrideKey's position in options, or -1 when the key is not listed. For example, a
     * section set to lowDensity preselects index 3, and picking index 0 stores null, which clears
     * that section's override.
     */
    final void showOverrideDialog(final Section section, String overrideKey) {
        String[] labels;
        List<String> options;
        AlertDialogFragment dialog = new AlertDialogFragment();
        String highDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String autoDensityLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsGlobalLabel = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);
        if (section != null) {
            labels = new String[]{sameAsGlobalLabel, autoDensityLabel, highDensityLabel, lowDensityLabel};
            options = Arrays.asList(new String[]{null, Section.smartDensity, Section.highDensity, Section.lowDensity});
        } else {
            labels = new String[]{autoDensityLabel, highDensityLabel, lowDensityLabel};
            options = Arrays.asList(new String[]{null, Section.highDensity, Section.lowDensity});
        }
        final int currentIndex = options.indexOf(overrideKey);
        dialog.setItems(labels, currentIndex);
        dialog.title = FlipboardManager.getInstance().appContext.getString(R.string.prominence_override_density_display);
        final List<String> list = options;
        dialog.listener = new DialogListenerAdapter() {
            @Override
            public final void onItemSelected(android.support.v4.app.DialogFragment dialog, int which) {
                super.onItemSelected(dialog, which);
                // Choosing the current option writes nothing, but the list is still rebuilt below.
                if (which != currentIndex) {
                    if (section != null) {
                        // Section overrides live on the section's TOC entry and are persisted by
                        // section.save().
                        section.tocSection.setProminenceOverrideType(list.get(which));
                        section.save();
                    } else {
                        User user = FlipboardManager.getInstance().getCurrentUser();
                        // The global value changes through a user-state action rather than a
                        // direct field write.
                        user.pushUserState(new User.SetProminenceOverrideAction(user, list.get(which)));
                    }
                }
                // Rebuilds so the rows capture the new keys, then refreshes the list.
                SettingsDensityActivity.this.buildItems();
                SettingsDensityActivity.this.adapter.notifyDataSetChanged();
            }
        };
        dialog.showIfAttached(this, "display_options");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions span all groups, header rows included. A header's onSelected does nothing.
        this.adapter.getRow(position).onSelected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 10 from a launched activity triggers the same rebuild as a dialog change.
        if (resultCode == 10) {
            buildItems();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SettingsDensityActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SettingsDensityActivity");
        super.onStart();
    }

    /**
     * One list row. Header rows carry only a title, while clickable rows may override getFooter
     * and onSelected. A row has no image unless imageUrl is set, and the plain constructor leaves
     * the footer, preference key, checkbox and default check state unset.
     */
    private static class SettingsRow {
        String imageUrl = null;
        String title;
        boolean showCheckbox;
        boolean isHeader;
        String footer;
        String prefKey;
        boolean checkedByDefault;

        // The byte and char parameters only tell the header and the plain row constructors apart
        SettingsRow(String title, byte marker) {
            this.title = title;
            showCheckbox = false;
            isHeader = true;
        }

        private SettingsRow(String title, char marker) {
            this.title = title;
            footer = null;
            prefKey = null;
            showCheckbox = false;
            checkedByDefault = false;
        }

        SettingsRow(String title) {
            this(title, '\0');
        }

        String getFooter() {
            return footer;
        }

        void onSelected() {}
    }

    /**
     * A group of rows whose first entry is always the header made from the title. Clickable rows
     * are appended after it.
     */
    private static final class SettingsSection {
        ArrayList<SettingsRow> rows = new ArrayList<>();

        public SettingsSection(String title) {
            rows.add(new SettingsRow(title, (byte) 0));
        }
    }

    /**
     * Flattens all groups into one position sequence. getCount sums the group sizes, and getRow
     * walks the groups, subtracting each size until the position falls inside one. For example,
     * with groups of sizes 3 and 2, position 4 skips the first group (4 - 3 = 1) and returns the
     * second group's row at index 1. Positions past the end give null.
     */
    final class SettingsAdapter extends BaseAdapter {
        @Override
        public final Object getItem(int position) {
            return getRow(position);
        }

        @Override
        public final int getCount() {
            int count = 0;
            for (SettingsSection section : SettingsDensityActivity.this.sections) {
                count = section.rows.size() + count;
            }
            return count;
        }

        public final SettingsRow getRow(int position) {
            SettingsRow row = null;
            boolean found = false;
            for (int index = 0; index < SettingsDensityActivity.this.sections.size() && !found; index++) {
                SettingsSection section = SettingsDensityActivity.this.sections.get(index);
                if (section.rows.size() > position) {
                    row = section.rows.get(position);
                    found = true;
                } else {
                    position -= section.rows.size();
                }
            }
            return row;
        }

        @Override
        public final int getItemViewType(int position) {
            // Separate view types keep header and clickable-row layouts from being recycled into
            // each other. getViewTypeCount must stay 2 to match.
            return getRow(position).isHeader ? 0 : 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final SettingsRow row = getRow(position);
            if (row.isHeader) {
                // A recycled view comes only from the same view type, so a non-null view already
                // has the header layout.
                if (view == null) {
                    view = SettingsDensityActivity.this.getLayoutInflater().inflate(R.layout.settings_row_header, null);
                }
                FLStaticTextView titleView = (FLStaticTextView) view.findViewById(R.id.title);
                if (titleView != null) {
                    // Header titles are shown upper-cased.
                    titleView.setText(row.title.toUpperCase());
                }
            } else {
                if (view == null) {
                    view = SettingsDensityActivity.this.getLayoutInflater().inflate(R.layout.settings_click_row, null);
                }
                FLTextView2 textView = (FLTextView2) view.findViewById(R.id.settings_click_row_text);
                if (textView != null) {
                    textView.setText(row.title);
                    FLTextView2 footerView = (FLTextView2) view.findViewById(R.id.settings_click_row_footer);
                    if (footerView != null) {
                        String footer = row.getFooter();
                        // A null footer hides the footer view, so a recycled row does not keep
                        // stale footer text.
                        if (footer != null) {
                            footerView.setText(footer);
                            footerView.setVisibility(View.VISIBLE);
                        } else {
                            footerView.setVisibility(View.GONE);
                        }
                    }
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
                    if (row.showCheckbox) {
                        checkBox.setVisibility(View.VISIBLE);
                        // The checkbox shows the stored preference, or checkedByDefault when
                        // nothing is stored.
                        checkBox.setChecked(SettingsDensityActivity.this.prefs.getBoolean(row.prefKey, row.checkedByDefault));
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View clicked) {
                                // Changes are not saved while the UI is locked.
                                if (!SettingsDensityActivity.this.handler.isUiLocked()) {
                                    SettingsDensityActivity.this.prefs.edit().putBoolean(row.prefKey, checkBox.isChecked()).apply();
                                }
                            }
                        });
                    } else {
                        // Clearing the listener stops a recycled view from writing to another
                        // row's key. INVISIBLE keeps the checkbox's space in the layout.
                        checkBox.setOnClickListener(null);
                        checkBox.setVisibility(View.INVISIBLE);
                    }
                    FLMediaView imageView = (FLMediaView) view.findViewById(R.id.settings_click_row_image);
                    if (row.imageUrl != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ImageManager.createBuilder(SettingsDensityActivity.this).load(row.imageUrl).loadIntoMediaView(imageView);
                        ScreenUtil.setVisibility(imageView, View.VISIBLE);
                    } else {
                        // The image is hidden when the row has no URL, which is the default.
                        ScreenUtil.setVisibility(imageView, View.GONE);
                    }
                }
            }
            return view;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // Every row, headers included, is reported as enabled, so every position accepts
            // clicks.
            return true;
        }
    }
}
