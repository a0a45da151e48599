/*
 * Extends the platform checkbox preference so its row uses the app's normal typeface, lets the
 * title wrap to two lines, and can show a help button. The constructors that receive XML
 * attributes read a help section id; the one-argument constructor skips that, so the id stays
 * null. onCreateView adds the help button to the title's parent when that parent is a
 * RelativeLayout. onBindView then shows or hides the button by whether the id is empty, so the
 * button only exists if the row went through onCreateView first.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.util.HelpshiftHelper;

public class FLCheckBoxPreference extends CheckBoxPreference {
    private String helpSectionId;
    /**
     * The preference's context is cast to Activity, so a click only works when the preference was
     * built with an Activity context; any other context makes the cast throw.
     */
    final View.OnClickListener helpClickListener = view -> HelpshiftHelper.showHelpCenterWithQuery((Activity) FLCheckBoxPreference.this.getContext(), helpSectionId);

    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @TargetApi(21)
    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(attrs);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.FLCheckBoxPreference);
        // Index 0 is the first attribute of the styleable array. An attribute left out of the XML
        // gives null, which onBindView treats like an empty id and hides the button.
        helpSectionId = attributes.getString(0);
        // The id has already been read out, so the TypedArray can go back to its pool.
        attributes.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        View titleView = result.findViewById(android.R.id.title);
        ViewParent parentLayout = titleView.getParent();
        // Rows whose title is not inside a RelativeLayout get no button, and the null check in
        // onBindView covers that case.
        if (parentLayout instanceof RelativeLayout) {
            // Passing the parent as root attaches the inflated button to it straight away.
            LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_contextual_help_button, (ViewGroup) parentLayout);
        }

        return result;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
        // Turning off single-line mode and capping at two lines lets long titles wrap instead of
        // being cut off.
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);

        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());

        View helpView = view.findViewById(R.id.preference_contextual_help);
        if (helpView != null) {
            // Both a null id and an empty id hide the button and clear its listener, so a hidden
            // button can't open help.
            if (TextUtils.isEmpty(helpSectionId)) {
                helpView.setVisibility(View.GONE);
                helpView.setOnClickListener(null);
            } else {
                helpView.setVisibility(View.VISIBLE);
                helpView.setOnClickListener(helpClickListener);
            }
        }
    }

}
