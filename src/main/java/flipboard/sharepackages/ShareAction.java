/*
 * Sends a finished SharePackage to the target the user picked, then records a share usage event.
 * The package name of the intent's component selects one of three routes. Three messaging packages
 * get a new ACTION_SEND intent with the prepared text and an optional image. One chat package gets
 * the same kind of intent, with a toast when no activity can handle it. Any other target reuses
 * the original intent, with a subject, body and link built from the feed item, formatted as HTML
 * when the component name looks like mail.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import rx.functions.Action1;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;

import java.util.Locale;

public final class ShareAction implements Action1 {
    final FlipboardActivity flipActivity;
    final Intent shareIntent;
    final FeedItem feedItem;
    final Section section;
    /**
     * This value is recorded as nav_from on the usage event.
     */
    final String navFrom;

    public ShareAction(Intent shareIntent, FlipboardActivity flipActivity, FeedItem feedItem, Section section, String navFrom) {
        this.shareIntent = shareIntent;
        this.flipActivity = flipActivity;
        this.feedItem = feedItem;
        this.section = section;
        this.navFrom = navFrom;
    }

    @Override
    public final void call(Object object) {
        // The argument must be a SharePackage; any other type fails the cast.
        SharePackage sharePackage = (SharePackage) object;

        // Routing depends on the component the user picked, so shareIntent must carry an explicit
        // component.
        String packageName = shareIntent.getComponent().getPackageName();
        switch (packageName) {
            case "com.google.android.talk":
            case "com.android.mms":
            case "com.google.android.apps.messaging": {
                Activity activity = flipActivity;
                // A new intent is built instead of reusing shareIntent, so none of the original
                // intent's extras are carried over.
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (packageName != null) {
                    intent.setPackage(packageName);
                }
                // The text goes under both sms_body and EXTRA_TEXT, so a receiver that reads
                // either key gets it.
                intent.putExtra("sms_body", sharePackage.text);
                intent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
                // With an image the type becomes image/jpeg and the text travels alongside it;
                // without one the share is plain text.
                if (sharePackage.imageUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                    intent.setType("image/jpeg");
                } else {
                    intent.setType("text/plain");
                }
                // Lets the receiver read the content URI of the rendered image.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                break;
            }
            case "com.whatsapp": {
                Activity activity = flipActivity;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);

                if (sharePackage.imageUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                    intent.setType("image/jpeg");
                } else {
                    intent.setType("text/plain");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // On this route ActivityNotFoundException is caught and a toast is shown instead.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    new Toaster(activity, "WhatsApp is not installed.", (byte) 0).show();
                }
                break;
            }
            default: {
                Intent intent = shareIntent;
                FlipboardActivity activity = flipActivity;
                // A null short link falls back to the item's source URL.
                String shortUrl = (sharePackage.shortURL != null) ? sharePackage.shortURL : feedItem.getSourceURL();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                String title;
                String subject;
                // Status items get a subject from the status format, filled with a kind label, the
                // author name and the capitalized service name. The kind label is the tweet string
                // when the service name matches one specific value, ignoring case, and the
                // status-update string otherwise. The title stays null.
                if (feedItem.isStatus()) {
                    String format = activity.getString(R.string.tweet_by_name_on_service_format);
                    String authorName = feedItem.getAuthorDisplayName();
                    String serviceName = StringUtil.capitalize(feedItem.getService());
                    if ("twitter".equalsIgnoreCase(serviceName)) {
                        subject = Formatter.format(format, activity.getString(R.string.tweet), authorName, serviceName);
                        title = null;
                    } else {
                        subject = Formatter.format(format, activity.getString(R.string.status_update), authorName, serviceName);
                        title = null;
                    }
                } else {
                    title = feedItem.getTitle();
                    // A missing title becomes an empty string, so the formatted subject never
                    // contains the word null.
                    if (title == null) {
                        title = "";
                    }
                    // The subject is a type label followed by ": " and the title, with the label
                    // chosen by item kind in this order. Sections use their own format, and any
                    // other kind sends no subject.
                    if (feedItem.isPost()) {
                        subject = Formatter.format("%s: %s", activity.getString(R.string.article), title);
                    } else if (feedItem.isVideo()) {
                        subject = Formatter.format("%s: %s", activity.getString(R.string.video), title);
                    } else if (feedItem.isImage()) {
                        subject = Formatter.format("%s: %s", activity.getString(R.string.picture), title);
                    } else if (feedItem.isAlbum()) {
                        subject = Formatter.format("%s: %s", activity.getString(R.string.album), title);
                    } else if (feedItem.isAudio()) {
                        subject = Formatter.format("%s: %s", activity.getString(R.string.audio), title);
                    } else if (feedItem.isSection()) {
                        subject = Formatter.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), title);
                    } else {
                        subject = null;
                    }
                }
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                String bodyText = null;
                boolean isMail;
                // A component whose name contains "mail", compared in lower case under the US
                // locale, is treated as an email client. Its body is the excerpt as HTML, and a
                // footer is appended further down.
                if (intent.getComponent().toString().toLowerCase(Locale.US).contains("mail")) {
                    String excerpt = feedItem.getStrippedExcerptText();
                    if (!TextUtils.isEmpty(excerpt)) {
                        intent.setType("text/html");
                        // strip soft hyphens and cap the excerpt length
                        bodyText = excerpt.replaceAll("\u00ad", "");
                        // The excerpt is capped at 300 characters: a 450-character excerpt keeps
                        // its first 297 characters plus "...", for exactly 300.
                        if (bodyText.length() > 300) {
                            bodyText = Formatter.format("%s...", bodyText.substring(0, 297));
                        }
                    }
                    isMail = true;
                } else {
                    // Other targets use the status text for status items and the title for
                    // everything else, sent as plain text.
                    bodyText = feedItem.isStatus() ? feedItem.getPlainText() : feedItem.getTitle();
                    intent.setType("text/plain");
                    isMail = false;
                }
                // From here shortUrl holds the final message. With no body it is the link alone,
                // wrapped for mail in the section format or an anchor. With a body that has no
                // links, the link follows after a blank line, using HTML breaks for mail.
                if (TextUtils.isEmpty(bodyText)) {
                    if (isMail) {
                        if (feedItem.isSection()) {
                            shortUrl = Formatter.format(activity.getString(R.string.check_out_section_format), title, shortUrl, shortUrl);
                        } else {
                            shortUrl = Formatter.format("<a href=%s>%s</a>", shortUrl, shortUrl);
                        }
                    }
                } else if (AndroidUtil.extractLinks(bodyText, 0).isEmpty()) {
                    if (isMail) {
                        if (feedItem.isSection()) {
                            shortUrl = Formatter.format("%s<br/><br/>%s",
                                    Formatter.format(activity.getString(R.string.check_out_section_format), title, shortUrl, shortUrl),
                                    bodyText);
                        } else {
                            shortUrl = Formatter.format("%s<br/><br/><a href=%s>%s</a>", bodyText, shortUrl, shortUrl);
                        }
                    } else {
                        shortUrl = Formatter.format("%s\n\n%s", bodyText, shortUrl);
                    }
                } else {
                    // The body already contains a link, so it is sent alone and the short link is
                    // dropped.
                    shortUrl = bodyText;
                }
                // For mail, the message is converted from HTML with a footer after two line
                // breaks. An attached image switches the type to image/jpeg, replacing the
                // text/html type set earlier.
                if (isMail) {
                    intent.putExtra(Intent.EXTRA_TEXT,
                            Html.fromHtml(Formatter.format("%s<br/><br/>%s", shortUrl,
                                    Formatter.format(activity.getString(R.string.email_body_footer_format), "http://magazine-app.example",
                                            FlipboardManager.getInstance().emailFooterLink))));
                    if (sharePackage.imageUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                        intent.setType("image/jpeg");
                    }
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                }
                activity.startActivity(intent);
                break;
            }
        }

        // This runs after whichever route was taken. Section items are logged under the section
        // category and everything else as items, with the target package name attached.
        UsageEvent.EventCategory category = feedItem.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item;
        UsageEvent share = UsageTracker.INSTANCE.itemEvent(category, UsageEvent.EventAction.share, section, feedItem, packageName);
        share.set(UsageEvent.CommonEventData.nav_from, navFrom);
        share.submit();
    }
}
