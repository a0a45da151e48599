/*
 * Extends the plain platform preference so its row uses the app's normal typeface, lets the title
 * wrap to two lines, and can show a help button. The constructors that receive XML attributes read
 * a help section id, which subclasses can also see. The one-argument constructor leaves it null.
 * onCreateView adds the help button beside the title when the title sits in a RelativeLayout.
 * onBindView shows the button and hooks up the click listener only when the id is non-empty.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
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

public class FLPreference extends Preference {
    protected String helpSectionId;
    /**
     * Clicking opens the help center searched with helpSectionId. The context must be an Activity,
     * or the cast throws.
     */
    final View.OnClickListener helpClickListener = view -> {
        HelpshiftHelper.showHelpCenterWithQuery((Activity) FLPreference.this.getContext(), helpSectionId);
    };

    @TargetApi(21)
    public FLPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    public FLPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public FLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FLPreference(Context context) {
        super(context);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.FLPreference);
        // Index 0 is the first attribute of the styleable array; a missing attribute gives null,
        // which later hides the help button.
        helpSectionId = attributes.getString(0);
        attributes.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        View titleView = result.findViewById(android.R.id.title);
        ViewParent parentLayout = titleView.getParent();
        // Only layouts where the title's parent is a RelativeLayout get the button; onBindView's
        // null check handles rows without it.
        if (parentLayout instanceof RelativeLayout) {
            LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_contextual_help_button, (ViewGroup) parentLayout);
        }

        return result;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
        // Turning off single-line mode with a cap of two lines lets long titles wrap instead of
        // being cut off.
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);

        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());

        View helpView = view.findViewById(R.id.preference_contextual_help);
        if (helpView != null) {
            // Null and empty ids both hide the button and clear its listener, so nothing opens
            // help from a hidden button.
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
