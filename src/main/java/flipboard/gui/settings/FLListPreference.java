/*
 * Replaces the platform list preference's dialog with one built by FLAlertDialog's builder, and
 * styles its row with the app's normal typeface and a title of up to two lines. showDialog finds
 * where the current value sits among the entry values and shows the entries as single-choice items
 * with that one checked. A tapped item is written back only when the change listener accepts it.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;

import java.util.Arrays;

public class FLListPreference extends ListPreference {
    /**
     * Kept because showDialog builds the dialog from it.
     */
    private final Context context;

    public FLListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public FLListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);

        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
    }

    @Override
    protected void showDialog(Bundle state) {
        String value = getValue();
        final CharSequence[] entryValues = getEntryValues();

        // -1 leaves no item checked. That happens when there are no entry values or the value
        // isn't among them; for example, value "b" in ["a","b","c"] gives 1.
        int selected = -1;
        if (entryValues != null) {
            selected = Arrays.asList(entryValues).indexOf(value);
        }

        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(context);
        builder.setTitle(getTitle());
        Drawable icon = getDialogIcon();
        builder.builder.icon(icon);
        builder.setSingleChoiceItems(getEntries(), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative values are dialog button codes rather than list positions. The
                        // value is saved only if callChangeListener returns true, so a listener
                        // that returns false leaves the stored value unchanged.
                        if (which >= 0 && entryValues != null) {
                            String value = entryValues[which].toString();
                            if (callChangeListener(value)) {
                                setValue(value);
                            }
                        }
                    }
                }
        );

        // A custom dialog view, if one is created, is bound and set as the dialog's view;
        // otherwise the dialog message is set.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(getDialogMessage());
        }

        builder.showDialog();
    }

}
