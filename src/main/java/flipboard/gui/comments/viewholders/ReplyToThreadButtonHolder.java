/*
 * Drives the row that starts a reply in a comment thread. The constructor loads the current user's
 * avatar once, so it stays the same across rebinds. bind sets the label and the attribution badge
 * from the feed item and installs a click handler. A tap hands the item to the shared
 * ReplyHandler, focuses its reply field and asks for the soft keyboard.
 */
package flipboard.gui.comments.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.comments.ReplyHandler;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;

public class ReplyToThreadButtonHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.global_commentary_reply_to_thread_button_avatar) FLMediaView avatarView;
    @BindView(R.id.global_commentary_reply_to_thread_button_badge) AttributionBadgeView badgeView;
    @BindView(R.id.global_commentary_reply_to_thread_button_label) FLTextView labelView;
    @BindDimen(R.dimen.content_drawer_notification_avatar) int avatarSize;

    public ReplyToThreadButtonHolder(Context context, View view) {
        super(view);
        // Binding must come first: it injects avatarView and avatarSize, which the avatar load
        // below reads.
        ButterKnife.bind(this, view);
        Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
        if (account != null) {
            SectionCoverHelper.loadAvatar(context, account.userService.getScreenname(),
                    account.getIcon(), avatarView, avatarSize, 0);
        } else {
            SectionCoverHelper.loadAvatar(context, null, null, avatarView, avatarSize, 0);
        }
    }

    public final void bind(FeedItem feedItem, ReplyHandler replyHandler, int pos, boolean firstLevelComment) {
        // Position 0 gets a title for the whole thread; other positions get a reply-to-author
        // label or the plain reply label.
        if (pos == 0) {
            String serviceName = feedItem.socialServiceName();
            // Only the exact name "twitter" reaches the format call, so its argument is always
            // "Twitter": "T" upper-cased plus "witter" lower-cased.
            if (serviceName != null && serviceName.equals("twitter")) {
                String formatString = itemView.getContext().getString(R.string.reply_on_service_title);
                labelView.setText(Formatter.format(formatString,
                        serviceName.substring(0, 1).toUpperCase() + serviceName.substring(1).toLowerCase()));
            } else {
                labelView.setText(R.string.write_a_caption_placeholder);
            }
        } else {
            // The author's name is used only for nested comments whose item has a non-empty
            // display name; first-level comments and nameless authors fall back to the plain reply
            // label.
            if (!firstLevelComment && feedItem != null && !TextUtils.isEmpty(feedItem.getAuthorDisplayName())) {
                String formatString = itemView.getContext().getString(R.string.reply_to_user_button_title);
                labelView.setText(Formatter.format(formatString, feedItem.getAuthorDisplayName()));
            } else {
                labelView.setText(R.string.reply_button);
            }
        }

        // A new listener is set on each bind and replaces the one left from the item this holder
        // showed before, so a tap always targets the current feedItem and replyHandler.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyHandler.setReplyFeedItem(feedItem);
                FLMentionEditText replyEditText = replyHandler.replyEditText;
                replyEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The badge checks getService(), not the socialServiceName() used for the label, and is
        // hidden with GONE so it takes no space.
        if ("twitter".equals(feedItem.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
