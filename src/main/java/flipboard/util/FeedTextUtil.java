/*
 * Builds styled and clickable text for feed items. linkifyText and linkifyTextWithTheme pick a
 * link color from app resources and hand off to linkifyTextWithColor, which wraps the string in a
 * SpannableString and lets applyLinks mark web URLs and section-link phrases with color, typeface
 * and click spans. The nested span classes hold the color and typeface those spans draw with, and
 * tapping a section link resolves a Section through the current user and opens it. The remaining
 * static helpers append or mark runs in a SpannableStringBuilder, trim a TextView's first line
 * with an ellipsis, estimate or shrink text to fit a size, and turn on link movement for a
 * TextView.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.BoringLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.UsageTracker;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public final class FeedTextUtil {

    /**
     * Span that switches the paint to a given typeface for both measuring and drawing, so layout
     * width and drawn glyphs agree.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;
        public TypefaceSpan (Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        /**
         * Bits set in the paint's old style but missing from the new typeface are simulated.
         * Example: an old BOLD_ITALIC style (3) under a NORMAL typeface (0) gives fake = 3, so
         * fake bold is turned on and the text is skewed by 0.25; a BOLD typeface over a BOLD paint
         * gives 0 and nothing is faked. A paint with no typeface counts as NORMAL.
         */
        public void applyTypeface(TextPaint paint, Typeface typeface) {
            Typeface oldTypeface = paint.getTypeface();
            int oldStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
            int fake = oldStyle &~ typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(0.25f);
            }
            paint.setTypeface(typeface);
        }
    }

    /**
     * Lets a span's drawing color be changed after it is created; ColoredUrlSpan and LinkSpan both
     * implement it.
     */
    public static interface ColorSettable {
        void setColor(int color);
    }

    /**
     * URLSpan that also stores a color; the color only affects drawing where a subclass uses it,
     * as the anonymous subclass in applyLinks does.
     */
    public static class ColoredUrlSpan extends URLSpan implements ColorSettable {
        int color;

        public ColoredUrlSpan(String url, int color) {
            super(url);
            this.color = color;
        }

        @Override
        public String getURL() {
            final String searchUrl = super.getURL();
            final Uri parsedUri = Uri.parse(searchUrl);
            if(TextUtils.isEmpty(parsedUri.getScheme())) {
                return "https://" + searchUrl;
            }
            return searchUrl;
        }

        @Override
        public final void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * Clickable span with a settable color; subclasses supply onClick and decide whether
     * updateDrawState uses the color.
     */
    public static abstract class LinkSpan extends ClickableSpan implements ColorSettable {
        int color;

        public LinkSpan(int color) {
            this.color = color;
        }

        @Override
        public final void setColor(int color) {
            this.color = color;
        }

        public final int getColor() {
            return color;
        }
    }

    /**
     * Returns the author name linked to the author's section, or the plain name when there is no
     * author link or the link's remote id contains the current section's remote id, so the author
     * is not linked back to the section being shown. section is dereferenced whenever a link
     * exists, so it must be non-null in that case.
     */
    public static CharSequence getAuthorText(FeedItem feedItem, final Section section, final String navFrom) {
        FeedSectionLink link = feedItem.getAuthorSectionLink();
        if (link != null && !link.remoteid.contains(section.tocSection.getRemoteid())) {
            return FeedTextUtil.linkifyText(feedItem.getAuthorDisplayName(), Collections.singletonList(link), section, null, navFrom);
        }
        else {
            return feedItem.getAuthorDisplayName();
        }
    }

    /**
     * Uses the gray40 resource color and a null typeface, which applyLinks replaces with the
     * medium typeface.
     */
    public static CharSequence linkifyText(final String text, final List<FeedSectionLink> links, final Section section, final Ad ad, String navFrom) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        int color = ContextCompat.getColor(flipboardManager.appContext, R.color.gray40);
        return linkifyTextWithColor(text, links, section, ad, navFrom, color, null);
    }

    public static CharSequence linkifyTextWithTheme(final String text, final List<FeedSectionLink> links, final Section section, final Ad ad, String navFrom, boolean isLightTheme, Typeface typeface) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // Light themes get white links, all others gray40.
        int resourceId = isLightTheme ? R.color.white : R.color.gray40;
        int colorForTheme = ContextCompat.getColor(flipboardManager.appContext, resourceId);
        return linkifyTextWithColor(text, links, section, ad, navFrom, colorForTheme, typeface);
    }

    public static CharSequence linkifyTextWithColor(final String text, final List<FeedSectionLink> links, final Section section, final Ad ad, String navFrom, int color, Typeface typeface) {
        // Null text yields an empty string; otherwise URL linking is always switched on.
        if (text == null) {
            return "";
        }
        return applyLinks(new SpannableString(text), links, section, ad, navFrom, color, true, typeface);
    }

    /**
     * Marks web URLs and each section link in place on spannable and returns it; spannable itself
     * is modified. Null spannable yields "".
     */
    public static CharSequence applyLinks(SpannableString spannable, List<FeedSectionLink> links, final Section section, final Ad ad, final String navFrom, final int color, boolean addUrlLinks, Typeface typeface) {
        if (spannable == null) {
            return "";
        }
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        final String text = spannable.toString();
        // A null typeface falls back to the app's medium typeface, so every linked run still gets
        // a TypefaceSpan.
        if (typeface == null) {
            typeface = flipboardManager.getMediumTypeface();
        }
        if (addUrlLinks) {
            // Each match of the platform web URL pattern gets two spans over the same range: a
            // ColoredUrlSpan and a TypefaceSpan. The anonymous override sets only the paint color
            // and does not call the superclass, so ClickableSpan's default link styling is not
            // applied.
            Matcher matcher = Patterns.WEB_URL.matcher(text);

            while (matcher.find()) {
                final String url = matcher.group();
                ColoredUrlSpan span = new ColoredUrlSpan(url, color) {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(this.color);
                    }
                };
                spannable.setSpan(span, matcher.start(), matcher.end(), 0);
                spannable.setSpan(new TypefaceSpan(typeface), matcher.start(), matcher.end(), 0);
            }
        }
        // Each section link marks only the first occurrence of its referringText, or of its title
        // when referringText is null; a link whose phrase is absent from the text is skipped.
        // Example: in "Read more in Tech" with title "Tech", index is 13 and length 4, so spans
        // cover 13 to 17.
        if (links != null) {
            for (final FeedSectionLink link : links) {
                if (link.referringText != null || link.title != null) {
                    int index;
                    int length;
                    if (link.referringText != null) {
                        index = text.indexOf(link.referringText);
                        length = link.referringText.length();
                    }
                    else if (link.title != null) {
                        index = text.indexOf(link.title);
                        length = link.title.length();
                    }
                    else {
                        index = 0;
                        length = 0;
                    }
                    if (index >= 0) {
                        // A link's own linkColor wins over the shared color unless it is 0.
                        spannable.setSpan(new LinkSpan((link.linkColor != 0) ? link.linkColor : color) {
                            @Override
                            public void onClick(View widget) {
                                // Taps are ignored while the manager reports clicks disabled.
                                // Before opening, the resolved section is tagged with the ad's id
                                // and ad type when an ad was given, and with the source section's
                                // remote id when a section was given; navFrom is passed through to
                                // Navigator.
                                if (!flipboardManager.clicksDisabled()) {
                                    Section relatedSection = FlipboardManager.getInstance().getCurrentUser().sectionForLink(link);
                                    if (ad != null) {
                                        relatedSection.sortOrder = ad.ad_id;
                                        relatedSection.subtitle = UsageTracker.getAdType(ad);
                                    }
                                    if (section != null) {
                                        relatedSection.description = section.tocSection.getRemoteid();
                                    }
                                    Navigator.openSection(widget.getContext(), relatedSection, navFrom);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(this.color);
                            }
                        }, index, index + length, 0);
                        spannable.setSpan(new TypefaceSpan(typeface), index, index + length, 0);
                    }
                }
            }
        }
        // The same SpannableString that was passed in is returned, now carrying the new spans.
        return spannable;
    }

    /**
     * Replaces the last 3 characters of the first line with an ellipsis character if the text spans more than one line
     *
     * @param textView The view holding the SpannedString we want to ellipsize
     */
    public static void ellipsize(TextView textView) {
        CharSequence text = textView.getText();
        // TODO: Support SpannableString also
        if (text instanceof SpannedString) {

            SpannedString spannedString = (SpannedString) text;
            int numLines = textView.getLineCount();
            if (numLines > 1) {
                // The view must already be laid out, since getLayout is read. Three characters
                // before the first line's visible end are cut and one ellipsis character is added;
                // e.g. a visible end of 40 keeps characters 0 to 36. Concatenating with a String
                // produces plain text, so spans are dropped.
                CharSequence visibleText = spannedString.subSequence(0, textView.getLayout().getLineVisibleEnd(0) - 3);
                textView.setText(visibleText + "\u2026");
            }
        }
    }



    /**
     * Tests whether a piece of text fits within a given size using a very rough estimate
     *
     * @param maxWidth the maximum width the text can occupy
     * @param maxHeight the maximum height the text can occupy
     * @param numberOfCharacters the number of characters in the string
     * @param maxNumberOfLines the maximum number of lines of text used
     * @param textSizePx the size of the text
     * @param lineSpacing the extra vertical padding between lines
     * @return whether the text is estimated to fit
     */
    public static boolean fitsInLines(int maxWidth, int maxHeight, int numberOfCharacters, int maxNumberOfLines, int textSizePx, float lineSpacing) {
        // rough estimate of how many characters fit on one line
        int charsPerLine = (int) (maxWidth * 1.8 / textSizePx);
        // Example: maxWidth 300 and textSizePx 18 give charsPerLine = (int)(540 / 18) = 30; 100
        // characters need ceil(3.33) = 4 lines, which fit if maxNumberOfLines is at least 4 and 4
        // * (18 + lineSpacing) is at most maxHeight. A width below textSizePx / 1.8 makes
        // charsPerLine 0, so any nonzero count becomes Integer.MAX_VALUE lines and returns false.
        int lines = (int)Math.ceil(numberOfCharacters / (float) charsPerLine);
        return lines <= maxNumberOfLines && lines * (textSizePx + lineSpacing) <= maxHeight;
    }



    /**
     * Shrinks the TextView text size until the passed text is able to fit within @param maxWidth
     *
     * @param textView The TextView that will be modified
     * @param text the text that needs to fit
     * @param maxWidth the max width that the text can size
     * @param minTextSize the smallest possible size that the text can fit within
     * @param increment the amount the text size shrinks on each step
     */
    public static void shrinkTextToFit(final TextView textView, final CharSequence text,
                                       final int maxWidth, final int minTextSize,
                                       final float increment, final BoringLayout.Metrics metrics) {
        // Each pass measures the text as a single line with the view's current paint; setTextSize
        // updates that paint, so the next pass sees the smaller size. Text BoringLayout cannot lay
        // out on one line (isBoring returns null) is never shrunk. Example: size 30, increment 2,
        // minimum 20, text still too wide: 28, 26, 24, 22, 20, then stop.
        while (true) {
            // TODO: Figure out if metrics can speed up this process
            final BoringLayout.Metrics measured = BoringLayout.isBoring(text, textView.getPaint(), metrics);
            if (measured != null && measured.width > maxWidth) {
                // Clamping to minTextSize keeps the last step from overshooting; reaching the
                // minimum ends the loop even if the text is still too wide.
                float textSize = Math.max(minTextSize, textView.getTextSize() - increment);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                if (textSize <= minTextSize) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /** Adds linkifying behavior to any view that doesn't already have it */
    public static void enableLinks(TextView view) {
        MovementMethod method = view.getMovementMethod();
        // The movement method is replaced only when links are clickable on the view and the
        // current method is not already a LinkMovementMethod; getInstance returns a shared
        // instance.
        if ((method == null || !(method instanceof LinkMovementMethod)) && view.getLinksClickable()) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * SPAN_INCLUSIVE_EXCLUSIVE does not extend the span over text added at its end, so later
     * appends to the builder stay outside this link.
     */
    public static SpannableStringBuilder appendLink(SpannableStringBuilder ssb, String linkText, ClickableSpan link) {
        int start = ssb.length();
        ssb.append(linkText);
        ssb.setSpan(link, start, start + linkText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Same append-then-span pattern as appendLink, with a TypefaceSpan over the new run.
     */
    public static SpannableStringBuilder appendStyled(SpannableStringBuilder ssb, String styledText, Typeface typeface) {
        int start = ssb.length();
        ssb.append(styledText);
        ssb.setSpan(new TypefaceSpan(typeface), start, start + styledText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Sets the typeface on the first occurrence of the text in the builder; a null or absent
     * text leaves it as it is.
     */
    public static SpannableStringBuilder applyTypeface(SpannableStringBuilder ssb, String text, Typeface typeface) {
        // Empty text is skipped because indexOf("") returns 0 and would create a zero-length span
        // at the start.
        int start = text == null ? -1 : ssb.toString().indexOf(text);
        if (start >= 0 && text.length() > 0) {
            ssb.setSpan(new TypefaceSpan(typeface), start, start + text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Same append-then-span pattern, coloring only the appended run.
     */
    public static SpannableStringBuilder appendColored(SpannableStringBuilder ssb, String coloredText, int color) {
        int start = ssb.length();
        ssb.append(coloredText);
        ssb.setSpan(new ForegroundColorSpan(color), start, start + coloredText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Only the typeface's style bits (bold, italic) are applied through a StyleSpan, not the font
     * itself; styleText and typeface must be non-null.
     */
    public static SpannableStringBuilder styleFirstMatch(SpannableStringBuilder ssb, String styleText, Typeface typeface) {
        int start = ssb.toString().indexOf(styleText);
        if (start != -1) {
            ssb.setSpan(new StyleSpan(typeface.getStyle()), start, start + styleText.length(), 0);
        }
        return ssb;
    }
}
