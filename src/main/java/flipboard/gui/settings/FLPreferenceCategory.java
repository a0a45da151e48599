/*
 * Styles preference category headers with the app's normal typeface; the four constructors only
 * pass their arguments to the platform class.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class FLPreferenceCategory extends PreferenceCategory {
    @TargetApi(21)
    public FLPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
        // Only before Lollipop (API 21) is the title also colored link_blue and kept out of forced
        // capitals; from API 21 on, the platform color and case are left alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.link_blue));
            titleView.setAllCaps(false);
        }
    }

}
