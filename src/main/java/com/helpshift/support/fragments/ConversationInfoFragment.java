/*
 * Shows a conversation's publish id with a copy button. onViewCreated reads "issue_publish_id"
 * from the arguments and shows it when non-empty. A click copies the id, and a long click shows a
 * tooltip toast placed next to the button. onStart logs the "ii" analytics event except during a
 * configuration change.
 */
package com.helpshift.support.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.helpshift.util.StringUtils;
import com.helpshift.support.AnalyticsTracker;
import com.helpshift.support.util.SectionItemView;
import com.helpshift.views.Tooltip;
import com.helpshift.views.ToastFactory;

public final class ConversationInfoFragment extends ToolbarFragment {
    public static ConversationInfoFragment newInstance(Bundle args) {
        ConversationInfoFragment fragment = new ConversationInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onStart() {
        super.onStart();
        logDebugClassName();
        if (!isConfigChanging) {
            AnalyticsTracker.logEvent("ii");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        logVerbose(getString(R.string.hs__conversation_info_header));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__conversation_info, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getArguments().getString("issue_id");
        final String issuePublishId = getArguments().getString("issue_publish_id");

        TextView publishIdText = (TextView)view.findViewById(R.id.issue_publish_id);

        final ImageButton copyButton = (ImageButton)view.findViewById(R.id.issue_id_copy_btn);
        SectionItemView.tintDrawable(getContext(), copyButton.getDrawable());

        if (!StringUtils.isEmpty(issuePublishId)) {
            // The format string gets the publish id. When the id is empty or missing, the text
            // view keeps its layout text.
            publishIdText.setText(getString(R.string.hs__conversation_info_id_format, new Object[]{issuePublishId}));
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(issuePublishId);
            }
        });

        copyButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The Tooltip supplies the anchor view, context and text used to build and place
                // the toast below.
                Tooltip tooltip = new Tooltip(copyButton, getString(R.string.hs__copy_to_clipboard_tooltip));
                int[] location = new int[2];
                Rect displayFrame = new Rect();
                tooltip.anchor.getLocationOnScreen(location);
                tooltip.anchor.getWindowVisibleDisplayFrame(displayFrame);
                int width = tooltip.anchor.getWidth();
                int height = tooltip.anchor.getHeight();
                int left = location[0];
                // x and y are the button's centre in screen coordinates. For example, left 900 and
                // width 80 give x = 940.
                int x = width / 2 + left;
                int y = location[1] + height / 2;
                // Measure the horizontal offset from the other screen edge
                if (ViewCompat.getLayoutDirection(tooltip.anchor) == ViewCompat.LAYOUT_DIRECTION_LTR) {
                    // With TOP|END gravity, the x offset is counted from the end edge, which is
                    // the right edge in left-to-right layouts. On a 1080-pixel-wide screen, x =
                    // 940 becomes 140. In right-to-left layouts the end edge is the left one, so x
                    // is kept as is.
                    x = tooltip.context.getResources().getDisplayMetrics().widthPixels - x;
                }
                Toast toast = ToastFactory.makeText(tooltip.context, tooltip.text, Toast.LENGTH_SHORT);
                // When the button's centre lies within the visible frame's height, the toast goes
                // near the button. Otherwise it falls back to the bottom centre, raised by the
                // button's height.
                if (y < displayFrame.height()) {
                    toast.setGravity(Gravity.TOP | Gravity.END, x, y);
                } else {
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
                }
                toast.show();
                // Returning true consumes the long press, so the click listener does not also copy
                // the id.
                return true;
            }
        });
    }

    @Override
    public final void onStop() {
        super.onStop();
        logErrorClassName();
    }
}
