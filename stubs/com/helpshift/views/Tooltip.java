// Stand-in for the help-centre SDK's Tooltip (the SDK is not served by any registry), written from
// ConversationInfoFragment, which places and shows it: the view it points at and its text.
package com.helpshift.views;

import android.content.Context;
import android.view.View;

public final class Tooltip {
    public final View anchor;
    public final Context context;
    public final String text;

    public Tooltip(View anchor, String text) {
        this.anchor = anchor;
        this.context = anchor.getContext();
        this.text = text;
    }
}
