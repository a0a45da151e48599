/*
 * Builds a settings screen for one connected account by reading the public fields of a settings
 * class found by reflection. Boolean fields become checkbox rows, enum fields become rows that
 * open a single-choice dialog, and fields of any other type get a row with only a label. The
 * launching intent supplies the account's name, image, username and id, and the activity closes at
 * once when there are no extras. Each change is written to the SharedPreferences that
 * Settings.getPrefsFor returns, under the field's name, and is also written into the static field
 * itself. Labels come from the class's static STRINGS map of string resource ids, keyed by the
 * account id plus the field or value name.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.toolbox.Formatter;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends FlipboardActivity {
    /**
     * Preference store for the reflected settings class. It is set in onCreate before any row
     * exists, and each setting is written under its field's own name.
     */
    SharedPreferences prefs;
    /**
     * Service id taken from the intent extras. It builds the settings class name, prefixes every
     * label key, and names the service that is logged out on sign-out.
     */
    String accountId;

    private ViewGroup itemsContainer;
    /**
     * Class loaded by name in onCreate. lookupLabel reads its STRINGS map on every call.
     */
    private Class settingsClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's create time in the Firebase Performance app start trace. onStart
        // and onResume record their times the same way before delegating.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ServiceSettingsActivity");
        super.onCreate(savedInstanceState);
        // Skips all setup if the activity is already finishing by this point.
        if (!isFinishing()) {
            Bundle extras = getIntent().getExtras();
            // Every piece of header content and the account id come from the extras, so the screen
            // closes without them.
            if (extras == null) {
                finish();
            } else {
                setContentView(R.layout.service_settings);
                // On tablets the window gets a fixed width from resources and a wrap-content
                // height.
                if (FlipboardManager.getInstance().isTablet()) {
                    getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.service_login_webview_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                FLToolbar toolbar = getToolbar();
                setSupportActionBar(toolbar);
                toolbar.setTitle(extras.getString("account_name"));
                ImageManager.createBuilder(this).load(extras.getString("account_image")).placeholder(R.drawable.avatar_default).loadInto((ImageView) findViewById(R.id.service_settings_image));
                ((FLStaticTextView) findViewById(R.id.service_settings_username)).setText(extras.getString("account_username"));
                this.accountId = extras.getString("account_id");
                this.itemsContainer = (ViewGroup) findViewById(R.id.service_settings_items);
                // Each service keeps its settings as static fields of flipboard.settings.<ServiceId>, read by reflection
                String settingsClassName = Formatter.format("flipboard.settings.%s%s", this.accountId.substring(0, 1).toUpperCase(), this.accountId.substring(1));
                // Only the first character of the id is upper-cased, so "myservice" gives
                // flipboard.settings.Myservice. Any exception from here on is logged, and rows
                // added before the failure stay on screen.
                try {
                    this.settingsClass = Class.forName(settingsClassName);
                    this.prefs = Settings.getPrefsFor(this.settingsClass);
                    // getFields returns public fields, inherited ones included, in no guaranteed
                    // order. Each field except STRINGS becomes one row.
                    for (final Field field : this.settingsClass.getFields()) {
                        final String name = field.getName();
                        final Class type = field.getType();
                        // STRINGS holds the label map rather than a setting, so it gets no row.
                        if (!name.equals("STRINGS")) {
                            // Inflated with no parent and attached to itemsContainer only after it
                            // is configured.
                            View row = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                            FLTextView2 label = (FLTextView2) row.findViewById(R.id.settings_click_row_text);
                            final FLTextView2 valueLabel = (FLTextView2) row.findViewById(R.id.settings_click_row_text_value);
                            final CheckBox box = (CheckBox) row.findViewById(R.id.settings_click_row_checkbox);
                            // Rows on this screen never show an image.
                            row.findViewById(R.id.settings_click_row_image).setVisibility(View.GONE);
                            label.setText(lookupLabel(field.getName()));
                            // Boolean.TYPE matches only primitive boolean. A boxed Boolean field
                            // falls through and gets a label-only row.
                            if (type == Boolean.TYPE) {
                                box.setVisibility(View.VISIBLE);
                                // A null receiver reads the static field's current value.
                                box.setChecked(field.getBoolean(null));
                                box.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        // Nothing is saved while the handler reports the UI as
                                        // locked.
                                        if (!ServiceSettingsActivity.this.handler.isUiLocked()) {
                                            // The preference is stored first, then the static
                                            // field is updated, so code reading the field sees the
                                            // new value at once.
                                            ServiceSettingsActivity.this.prefs.edit().putBoolean(name, box.isChecked()).apply();
                                            ServiceSettingsActivity.setBooleanSetting(field, box.isChecked());
                                        }
                                    }
                                });
                            } else if (type.isEnum()) {
                                // Only enum rows show the value label; other rows leave it hidden.
                                valueLabel.setText(lookupValueLabel(type, field.get(null)));
                                valueLabel.setVisibility(View.VISIBLE);
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(ServiceSettingsActivity.this);
                                        builder.setTitle(lookupLabel(field.getName()));
                                        // The value is read again at click time, so the
                                        // preselection reflects earlier changes made on this
                                        // screen.
                                        final Object value = ServiceSettingsActivity.getSetting(field);
                                        final Object[] enumConstants = type.getEnumConstants();
                                        String[] labels = new String[enumConstants.length];
                                        int selectedIndex = 0;
                                        for (int n = 0; n < enumConstants.length; n++) {
                                            // Identity comparison works because enum constants are
                                            // singletons. If nothing matches, index 0 stays
                                            // preselected.
                                            if (enumConstants[n] == value) {
                                                selectedIndex = n;
                                            }
                                            labels[n] = lookupValueLabel(type, enumConstants[n]);
                                        }
                                        builder.setSingleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialogInterface, int which) {
                                                Object newValue = enumConstants[which];
                                                // The preference stores the constant's toString
                                                // text, while the field receives the constant
                                                // itself.
                                                ServiceSettingsActivity.this.prefs.edit().putString(name, newValue.toString()).apply();
                                                ServiceSettingsActivity.setSetting(field, newValue);
                                                dismissDialog(dialogInterface);
                                                // Only this row's value text is refreshed; no other
                                                // row is rebuilt.
                                                valueLabel.setText(lookupValueLabel(type, newValue));
                                            }
                                        });
                                        showAlertDialog(builder);
                                    }
                                });
                            }
                            this.itemsContainer.addView(row);
                        }
                    }
                } catch (Exception e) {
                    FlipLog.MAIN.warnThrowable(e);
                }
            }
        }
    }

    /**
     * Prefixes the key with accountId, then looks it up in the class's static STRINGS map to get a
     * string resource id. Any failure is logged and returns the visible fallback "label: " plus
     * the prefixed key. Failures include a missing map, a missing key that yields a null Integer,
     * and an unknown resource id.
     */
    final String lookupLabel(String key) {
        try {
            key = this.accountId + "_" + key;
            return getString(((Integer) ((Map) this.settingsClass.getDeclaredField("STRINGS").get(null)).get(key)).intValue());
        } catch (Exception e) {
            FlipLog.MAIN.warn("Error looking up label for %s", key);
            return "label: " + key;
        }
    }

    /**
     * Takes the enum type's simple name from after the last '.' or '$' (character codes 46 and
     * 36), so a nested enum drops its outer class. It then appends an underscore and the value.
     * For example, type a.b.Outer$Mode with value FAST gives "Mode_FAST", which lookupLabel turns
     * into accountId + "_Mode_FAST".
     */
    final String lookupValueLabel(Class type, Object value) {
        String valueName = type.getName();
        return lookupLabel(Formatter.format("%s_%s", valueName.substring(Math.max(valueName.lastIndexOf(46), valueName.lastIndexOf(36)) + 1), value));
    }

    /**
     * Writes the static boolean field. Any reflection failure is only logged.
     */
    static void setBooleanSetting(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (Exception e) {
            FlipLog.MAIN.warn("Failed to set setting %s to %s", field, Boolean.valueOf(value));
        }
    }

    /**
     * Object counterpart used for enum fields. A wrongly typed value or an inaccessible field is
     * logged, not thrown.
     */
    static void setSetting(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            FlipLog.MAIN.warn("Failed to set setting %s to %s", field, value);
        }
    }

    /**
     * Returns the static field's value. On failure it returns the text "value: " plus the field
     * name, which equals no enum constant, so the dialog then preselects index 0.
     */
    static Object getSetting(Field field) {
        try {
            return field.get(null);
        } catch (Exception e) {
            FlipLog.MAIN.warn("Failed to get setting value for %s", field);
            return "value: " + field.getName();
        }
    }

    /**
     * Asks for confirmation, using the service's configured name in both the title and the
     * message. On confirm it sets RESULT_OK and finishes, then asks FlipboardManager to log out
     * the service for accountId.
     */
    public void onSignOutClicked(View unused) {
        String accountName = FlipboardManager.getInstance().getConfigService(this.accountId).getName();
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setNeutralText(R.string.cancel_button);
        dialog.title = Formatter.format(getString(R.string.confirm_sign_out_title_format), accountName);
        dialog.setPositiveText(R.string.sign_out);
        dialog.message = Formatter.format(getString(R.string.confirm_sign_out_msg_format), accountName);
        dialog.listener = new DialogListenerAdapter() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment frag) {
                ServiceSettingsActivity.this.setResult(Activity.RESULT_OK);
                ServiceSettingsActivity.this.finish();
                FlipboardManager.getInstance().logoutService(ServiceSettingsActivity.this.accountId);
            }
        };
        dialog.showIfAttached(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public final String getScreenName() {
        return "service_settings";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ServiceSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ServiceSettingsActivity");
        super.onStart();
    }
}
