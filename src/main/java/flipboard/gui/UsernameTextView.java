/*
 * Stores the verified type and shows the badge as the end compound drawable, so it sits after the
 * text in either layout direction.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A user's or source's name, followed by the verified badge when the account is verified.
 */
public class UsernameTextView extends TextView {

    private String verifiedType;

    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any non-null type shows the badge after the text; null removes it.
     */
    public void setVerifiedType(String verifiedType) {
        this.verifiedType = verifiedType;
        // Resource id 0 clears the end drawable. The start, top and bottom drawables are always
        // cleared as well.
        int badge = verifiedType != null ? verifiedBadgeResId() : 0;
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0);
    }

    public String getVerifiedType() {
        return verifiedType;
    }

    /**
     * The app's verified-account badge (drawable vip_account).
     */
    private int verifiedBadgeResId() {
        // Looked up by name at run time. getIdentifier returns 0 when there is no such drawable,
        // and then no badge is shown.
        return getResources().getIdentifier("vip_account", "drawable", getContext().getPackageName());
    }
}
