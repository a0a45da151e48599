/*
 * Static helpers that turn feed items and sections into cover and card content: titles,
 * contributor lists and bylines, attribution and subtitle text, the choice of a cover item,
 * blurred backgrounds, gradient and press drawables, letter avatars and compact counts.
 * getSourceLabel is the shared fallback behind getCoverAttribution, buildAttribution and
 * getAuthorLabel, and getContributors builds the ordered list that buildByline formats.
 * pickBestCoverItem ranks candidates through scoreCoverItem, and blurBitmap shrinks through
 * scaleBitmap before blurring. The only mutable shared state is the LRU cache of gradient
 * drawables; avatarColors is a fixed palette read by getAvatarDrawable.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.TextView;

import com.avatar.tiles.LetterTile;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.Contributor;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.HashUtils;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.util.FeedTextUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.TimeFormatter;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SectionCoverHelper {

    /**
     * Six opaque colors for letter avatars; getAvatarDrawable picks one from the name's hash, so a
     * given name always gets the same color.
     */
    public static final int[] avatarColors = new int[] {
            Color.argb(255, 225, 22 , 25),
            Color.argb(255, 16 , 110, 182),
            Color.argb(255, 13 , 116, 43),
            Color.argb(255, 253, 111, 45),
            Color.argb(255, 159, 194, 68),
            Color.argb(255, 134, 10 , 96)
    };

    /**
     * Holds at most 10 gradients keyed by a hash of color and gravity; callers asking for the same
     * pair receive the same Drawable instance.
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);

    /**
     * Falls back in order through title, primary item plain text, stripped excerpt and first URL,
     * taking the first that is not blank; section covers always get null, as does an item where
     * every step is blank and there are no URLs.
     */
    public static String pickTitle(FeedItem item) {
        String title;
        if (item.isSectionCover()) {
            title = null;
        } else {
            title = item.getTitle();
            if (StringUtil.isBlank(title)) {
                title = item.getPrimaryItem().getPlainText();
                if (StringUtil.isBlank(title)) {
                    title = item.getStrippedExcerptText();
                    if (StringUtil.isBlank(title)) {
                        if (item.getUrls() != null && !item.getUrls().isEmpty()) {
                            title = item.getUrls().get(0);
                        } else {
                            title = null;
                        }
                    }
                }
            }
        }
        return title;
    }

    /**
     * Prefers the image's own attribution and only otherwise uses getSourceLabel; a blank or null
     * result is returned without being put into the photo attribution format.
     */
    public static String getCoverAttribution(FeedItem item) {
        String attribution = item.getImageAttribution() != null ? item.getImageAttribution() : getSourceLabel(item);
        if (!StringUtil.isBlank(attribution)) {
            Resources res = FlipboardManager.getInstance().getResources();
            String resString = res.getString(R.string.section_cover_photo_attribution_format);
            attribution = Formatter.format(resString, attribution);
        }
        return attribution;
    }

    /**
     * Resulting order is cover author, then the current user if listed, then the other
     * contributors in section order; for section contributors [A, Me, B] and author X the list is
     * [X, Me, A, B]. Only entries typed "contributor" with a non-blank name count, and the author
     * is added even when contributors are hidden.
     */
    public static List<Contributor> getContributors(Section section, FeedItem cover) {
        List<Contributor> contributors = new ArrayList<>();
        // Gather up the magazine contributors
        if (!cover.getHideContributors() && section != null && section.contributors != null) {
            for (Commentary commentary : section.contributors) {
                String name = commentary.authorDisplayName;
                Image image = commentary.authorImage;
                if ("contributor".equals(commentary.type) && !StringUtil.isBlank(name)) {
                    Contributor contributor = new Contributor(name, image);
                    // Each match is inserted at index 0, so it moves ahead of every contributor
                    // added so far.
                    if (FlipboardManager.getInstance().getCurrentUser().uid.equals(commentary.userid)) {
                        // The current user goes first
                        contributors.add(0, contributor);
                    } else {
                        contributors.add(contributor);
                    }
                }
            }
        }
        // The cover author comes first in the list
        String name = cover.getPrimaryItem().getAuthorDisplayName();
        Image image = cover.getPrimaryItem().getAuthorImage();
        if (!StringUtil.isBlank(name)) {
            // Inserted after the loop, so the author lands ahead of the current user placed at
            // index 0 above.
            contributors.add(0, new Contributor(name, image));
        }

        return contributors;
    }

    /**
     * Shows at most maxAuthors names and returns null when maxAuthors or the list size is zero or
     * less. With A..E and maxAuthors 3 it formats "A, B, C" with 2 others (plural); with A..D it
     * gives "A, B, C" with 1 other (singular); with A..C it gives "A, B" and "C".
     */
    public static String buildByline(List<Contributor> contributors, int maxAuthors) {
        String titleString;
        final FlipboardManager fm = FlipboardManager.getInstance();
        Context context = fm.appContext;
        int authorCount = Math.min(maxAuthors, contributors.size());
        if (authorCount <= 0) {
            titleString = null;
        } else if (authorCount == 1) {
            Contributor contributor = contributors.get(0);
            titleString = Formatter.format(context.getString(R.string.toc_magazine_byline), contributor.name);
        } else {
            StringBuilder authorList = new StringBuilder();
            // Collects all but the last shown name; the comma is added only between names, never
            // after the last one collected.
            for (int authorIndex = 0, end = authorCount - 1; authorIndex < end; authorIndex++) {
                authorList.append(contributors.get(authorIndex).name);
                if (authorIndex + 1 < end) {
                    authorList.append(", ");
                }
            }
            // True when every contributor fits, so the last shown name is the real last
            // contributor.
            if (contributors.size() <= maxAuthors) {
                // simply list the authors
                int formatId = R.string.section_cover_by_xx_and_x_format;
                titleString = Formatter.format(context.getString(formatId), authorList.toString(), contributors.get(authorCount - 1).name);
            } else {
                // X and N others
                authorList.append(", ").append(contributors.get(authorCount - 1).name);
                // Counts contributors beyond maxAuthors, which is always at least 1 in this branch
                // and picks the singular or plural format.
                int numOthers = contributors.size() - maxAuthors;
                int formatId = numOthers == 1 ? R.string.section_cover_by_x_and_n_other_person_format : R.string.section_cover_by_xx_and_n_others_format;
                titleString = Formatter.format(context.getString(formatId), authorList.toString(), numOthers);
            }
        }
        return titleString;
    }

    /**
     * Tries three sources in turn: the first section link's referring text when that link is a
     * "user" author, then the host display name, then the host parsed from the source URL. Any
     * candidate containing the CDN host is skipped, and a rejected host display name still falls
     * through to the URL.
     */
    public static String getSourceLabel(FeedItem item) {
        String sourceLabel = null;
        if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
            FeedSectionLink firstAuthorLink = item.getSectionLinks().get(0);
            if (firstAuthorLink.isAuthor()) {
                // The link is used only if its type is "user" and its referring text exists and
                // avoids the CDN host; otherwise the host checks below run.
                if (firstAuthorLink.linkType != null && firstAuthorLink.linkType.equals("user") &&
                        firstAuthorLink.referringText != null && !firstAuthorLink.referringText.contains("cdn.newsreader.example")) {
                    sourceLabel = firstAuthorLink.referringText;
                }
            }
        }
        if (sourceLabel == null) {
            if (item.getHostDisplayName() != null && !item.getHostDisplayName().contains("cdn.newsreader.example")) {
                sourceLabel = item.getHostDisplayName();
            } else {
                String source = WebUtils.hostFromUrl(item.getSourceURL());
                if (source != null) {
                    if (source.startsWith("www.")) {
                        source = source.substring(4);
                    } else if (source.startsWith("api.")) {
                        source = source.substring(4);
                    } else if (source.startsWith("m.")) {
                        source = source.substring(2);
                    } else if (source.startsWith("image.")) {
                        source = source.substring(6);
                    }
                    // CDN and short-link hosts are checked after stripping, and a match leaves the
                    // label null.
                    if (source.contains("cdn.newsreader.example") || source.contains("short.newsreader.example")) {
                        source = null;
                    }
                }
                sourceLabel = source;
            }
        }
        return sourceLabel;
    }

    /**
     * Reads both URLs from the config setting, fills them into the terms HTML format and hands the
     * result to FlipboardUtils so the links become part of the view's text.
     */
    public static void setTermsText(TextView termsView) {
        String termsOfUse = ConfigAccess.getConfigSetting().TermsOfUseURLString;
        String privacyPolicy = ConfigAccess.getConfigSetting().PrivacyPolicyURLString;
        String termsString = termsView.getResources().getString(R.string.first_launch_category_picker_terms_format);
        String termsHTML = Formatter.format(termsString, termsOfUse, privacyPolicy);
        FlipboardUtils.setHtmlTextWithLinks(termsView, termsHTML);
    }

    /**
     * Puts the medium typeface on the first typefaceSpanEnd characters; when the text is shorter
     * no span is set, since setSpan would throw for an end past the text length.
     */
    private static SpannableString spanPrefix(CharSequence text, int typefaceSpanEnd) {
        SpannableString spannable = new SpannableString(text);
        if (text.length() >= typefaceSpanEnd) {
            FlipboardManager fm = FlipboardManager.getInstance();
            spannable.setSpan(new FeedTextUtil.TypefaceSpan(fm.getMediumTypeface()), 0, typefaceSpanEnd, 0);
        }
        return spannable;
    }

    /**
     * @return attribution line for an item: source, timestamp and author
     */
    public static CharSequence buildAttribution(Context context, Section section, FeedItem item, int linkColor) {
        // Builds source, timestamp and author by joining two parts at a time with the
        // publisher/author format. An item with an author section link takes the first branch and
        // gains link spans; otherwise getSourceLabel supplies the source and an item price may be
        // prepended. A null item returns null.
        CharSequence attribution = null;
        if (item != null) {
            String sourceTitle = null;

            FeedSectionLink sourceLink = item.getAuthorSectionLink();
            if (sourceLink != null) {
                // hide the source title if it is a CDN host
                String linkTitle = sourceLink.title;
                // A title containing the CDN host is treated as absent, so no source title is
                // shown and no prefix is styled.
                if (linkTitle != null && linkTitle.contains("cdn.newsreader.example")) {
                    linkTitle = null;
                }
                String authorDisplayName = item.getAuthorDisplayName();
                boolean hasSourceDisplayName = !TextUtils.isEmpty(linkTitle);
                boolean hasAuthorDisplayName = !TextUtils.isEmpty(authorDisplayName);
                // True when the link points at the section being shown; the source title is then
                // left out and no styling or links are applied.
                boolean sourceAndSectionCover = (section != null && section.matchesSectionLink(sourceLink));
                if (hasSourceDisplayName && !sourceAndSectionCover) {
                    // Drops the author when it exactly matches the source title, so the same name
                    // does not appear twice.
                    if (hasAuthorDisplayName && linkTitle.equals(authorDisplayName)) {
                        hasAuthorDisplayName = false;
                    }
                    sourceTitle = linkTitle;
                }
                // append the timestamp unless the item hides it
                if (!item.hideTimelineDate()) {
                    // The creation date is multiplied by 1000, converting seconds to the
                    // milliseconds formatTimestamp takes.
                    String timestamp = TimeFormatter.formatTimestamp(context, item.getDateCreated() * 1000L).toString();
                    if (!TextUtils.isEmpty(sourceTitle)) {
                        timestamp = Formatter.format(context.getString(R.string.publisher_author_attribution_format), sourceTitle, timestamp);
                    }
                    sourceTitle = timestamp;
                }
                if (hasAuthorDisplayName) {
                    attribution = TextUtils.isEmpty(sourceTitle) ? authorDisplayName : Formatter.format(context.getString(R.string.publisher_author_attribution_format), sourceTitle, authorDisplayName);
                } else {
                    attribution = sourceTitle;
                }
                if (!TextUtils.isEmpty(attribution) && !sourceAndSectionCover) {
                    // Styles as many leading characters as the source title has, or none when
                    // there is no source title.
                    int typefaceSpanEnd = hasSourceDisplayName ? linkTitle.length() : 0;
                    SpannableString spannableAttribution = spanPrefix(attribution, typefaceSpanEnd);
                    List<FeedSectionLink> authors = new ArrayList<>();
                    // Only author links are passed on, so any other section links on the item stay
                    // plain text.
                    for (FeedSectionLink link : item.getSectionLinks()) {
                        if (link.isAuthor()) {
                            authors.add(link);
                        }
                    }
                    // The spanned text and the author links go to FeedTextUtil.applyLinks with the
                    // "sectionLink" usage, linkColor and bold typeface, and its result becomes the
                    // attribution.
                    attribution = FeedTextUtil.applyLinks(spannableAttribution, authors, section, item.getFlintAd(), "sectionLink", linkColor, false,
                            FlipboardManager.getInstance().getBoldTypeface());
                }
            } else {
                String sourceLabel = getSourceLabel(item);
                final String authorDisplayName = item.getAuthorDisplayName();

                boolean hasSourceLabel = sourceLabel != null;
                boolean hasDifferentAuthor = authorDisplayName != null;
                // Unlike the linked branch, this compares case-insensitively, so "NEWS" and "News"
                // count as the same name.
                if (hasSourceLabel && hasDifferentAuthor && authorDisplayName.equalsIgnoreCase(sourceLabel)) {
                    hasDifferentAuthor = false;
                }
                // show source if available
                if (hasSourceLabel) {
                    attribution = sourceLabel;
                }
                // append the timestamp unless the item hides it
                if (!item.hideTimelineDate()) {
                    String timestamp = TimeFormatter.formatTimestamp(context, item.getDateCreated() * 1000L).toString();
                    if (!TextUtils.isEmpty(attribution)) {
                        timestamp = Formatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, timestamp);
                    }
                    attribution = timestamp;
                }
                if (hasDifferentAuthor) {
                    attribution = TextUtils.isEmpty(attribution) ? authorDisplayName : Formatter.format(context.getString(R.string.publisher_author_attribution_format), attribution, authorDisplayName);
                }
                // The medium span covers the source label's length, which matches the text's start
                // only when the source was put first; the price then goes in front of the styled
                // text.
                if (hasSourceLabel) {
                    attribution = spanPrefix(attribution, sourceLabel.length());
                    String price = item.getItemPrice();
                    if (!TextUtils.isEmpty(price)) {
                        attribution = Formatter.format(context.getString(R.string.publisher_author_attribution_format), price, attribution);
                    }
                }
            }
        }
        return attribution;
    }

    /**
     * @return the author followed by the excerpt text
     */
    public static String getSubtitle(FeedItem item) {
        // Joins author and excerpt with " • ". The author is dropped when it and the author label
        // contain one another, for example label "The Daily News" and author "Daily News". Since
        // getAuthorLabel falls back to the author name, an item with no other label drops its
        // author and returns only the excerpt.
        String content = item.getStrippedExcerptText();

        String sourceAuthor = item.getAuthorDisplayName();

        String sourceLabel = getAuthorLabel(item);
        if (sourceLabel != null && sourceAuthor != null && (sourceLabel.contains(sourceAuthor) || sourceAuthor.contains(sourceLabel))) {
            sourceAuthor = null;
        }
        if (sourceAuthor != null) {
            if (content != null) {
                content = sourceAuthor + " • " + content;
            } else {
                content = sourceAuthor;
            }
        }
        return content;
    }

    /**
     * Status items skip links and source entirely; other items use the author link title, then
     * getSourceLabel, and any null result falls back to the author display name.
     */
    public static String getAuthorLabel(FeedItem item) {
        String sourceLabel = null;
        if (!item.isStatus()) {
            FeedSectionLink authorLink = item.getAuthorSectionLink();
            if (authorLink != null && authorLink.title != null) {
                sourceLabel = authorLink.title;
            } else {
                sourceLabel = getSourceLabel(item);
            }
        }
        return sourceLabel == null ? item.getAuthorDisplayName() : sourceLabel;
    }

    /**
     * Looks at no more than the first 10 items and returns the first with an available image, or
     * null if none of them has one or the list is null or empty.
     */
    public static FeedItem findFirstImageItem(List<FeedItem> list) {
        if (list != null && !list.isEmpty()) {
            int index = 0;
            for (FeedItem item : list) {
                // limit the number of items we look at
                if (index >= 10) {
                    break;
                }
                if (item.getAvailableImage() != null) {
                    return item;
                }
                index++;
            }
            return null;
        }
        return null;
    }

    /**
     * Scores up to 20 leaf items, expanding groups so each grouped item uses one slot of the
     * limit. A later item wins only with a strictly higher score, so ties keep the earlier item.
     * Starting at -2 means hidden items are never chosen, while unusable items (-1) can be; if
     * nothing beats -2 the first list entry is returned, even when it is a group.
     */
    public static FeedItem pickBestCoverItem(List<FeedItem> items) {
        if (items != null && !items.isEmpty()) {
            FeedItem bestItem = null;
            int bestScore = -2;
            int index = 0;
            for (FeedItem item : items) {
                // limit the number of items we look at
                if (index >= 20) {
                    break;
                }
                if (item.isGroup()) {
                    for (FeedItem groupedItem : item.getItems()) {
                        // Stops partway through a group once the limit is reached; the outer check
                        // then ends the scan.
                        if (index >= 20) {
                            break;
                        }
                        int score = scoreCoverItem(groupedItem, index);
                        if (score > bestScore) {
                            bestScore = score;
                            bestItem = groupedItem;
                        }
                        index++;
                    }
                } else {
                    int score = scoreCoverItem(item, index);
                    if (score > bestScore) {
                        bestScore = score;
                        bestItem = item;
                    }
                    index++;
                }
            }
            if (bestItem == null) {
                bestItem = items.get(0);
            }
            return bestItem;
        }
        return null;
    }

    /**
     * Returns -2 for items the user hid, -1 for items unfit for a cover, 0 for the first position,
     * and otherwise the image pixel count capped at the screen area. Callers pass indexes 1 to 19
     * here, so index / 20 is integer 0 and the factor is always 1; on a 1080x1920 screen any image
     * over 2,073,600 pixels scores exactly 2,073,600. Any usable later image with pixels therefore
     * outscores the first item's 0.
     */
    private static int scoreCoverItem(FeedItem item, int index) {
        if (FlipboardManager.getInstance().getCurrentUser().isItemHidden(item)) {
            // items the user has hidden rank lowest
            return -2;
        }
        // hasImage is checked before the getAvailableImage calls, so the short-circuit keeps those
        // calls from running on an item with no image.
        boolean ok = !item.getHideOnCover() &&
                item.getNsfw() <= 0 &&
                item.canShowOnCover() &&
                item.hasImage() &&
                !item.getAvailableImage().isGraphic() && !item.getAvailableImage().noCrop();
        // Posts without a title are rejected even when their image qualifies.
        if (item.isPost() && TextUtils.isEmpty(item.getTitle())) {
            ok = false;
        }
        int score;
        if (!ok) {
            score = -1;
        } else if (index == 0) {
            score = 0;
        } else {
            int maxScore = ScreenUtil.getDisplayWidth() * ScreenUtil.getDisplayHeight();
            int size = Math.min(maxScore, item.getAvailableImage().getNumPixels());
            score = size * (1 - (index / 20));
        }
        return score;
    }

    /**
     * Returns a new blurred bitmap a tenth of the input's size, or null when the input has a zero
     * dimension or scaleBitmap fails; the caller's bitmap is only read. The blurred pixels are
     * copied back into the scaled bitmap, which is what gets returned.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap outBitmap = null;
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // 25 is the largest radius ScriptIntrinsicBlur accepts; on the tenth-size bitmap it
            // spans about 250 pixels of the original.
            float radius = 25f;
            outBitmap = scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());

            if (outBitmap != null) {
                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, outBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation output = Allocation.createTyped(rs, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                // The copy must happen before the RenderScript context and allocations are
                // destroyed below.
                output.copyTo(outBitmap);
                rs.destroy();
                input.destroy();
                output.destroy();
                script.destroy();
            }
        }
        return outBitmap;
    }

    /**
     * Shrinks to 10% with filtering; 1080x1920 becomes 108x192. A side under 10 pixels truncates
     * to 0 and returns null, and an exception from createScaledBitmap also yields null.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap scaledBitmap = null;
        float scale = 0.1f;
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        if (newWidth > 0 && newHeight > 0) {
            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (RuntimeException e) {
                scaledBitmap = null;
            }
        }
        return scaledBitmap;
    }

    /**
     * Fetch a cached gradient that fades the given color to transparent away from the gravity side.
     *
     * @param color  The color of the gradient at the gravity side
     * @param gravity  Using a combination of Gravity.TOP | Gravity.START etc. to determine the gradient direction
     */
    public static Drawable getGradientDrawable(final int color, final int gravity) {
        int key = HashUtils.hash(color, 8, gravity);
        Drawable drawable = drawableCache.get(key);
        if (drawable == null) {
            // Evaluates to 8 stops.
            final int numGradientStops = Math.max(8, 2);
            PaintDrawable paintDrawable = new PaintDrawable();
            paintDrawable.setShape(new RectShape());
            final int[] colors = new int[numGradientStops];
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int alpha = Color.alpha(color);
            for (int i = 0; i < numGradientStops; i++) {
                // Alpha follows t cubed from the first stop to the last. For an opaque color with
                // 8 stops, stop 1 (t≈0.143) gets alpha 0, stop 4 (t≈0.571) gets 47 and stop 7 gets
                // 255, so most of the fade sits near the colored end.
                float t = i * 1.0f / (numGradientStops - 1);
                float step = (float) Math.pow(t, 3); // cubic
                colors[i] = Color.argb((int) (StringUtil.clamp(0f, 1f, step) * alpha), r, g, b);
            }
            float x0 = 0f, x1 = 0f;
            float y0 = 0f, y1 = 0f;
            // The gradient runs from (x0, y0) to (x1, y1) in fractions of the bounds, with the
            // transparent stop at the start. START puts the start at the right edge so the full
            // color is at x = 0, and END does the reverse. An axis with no matching gravity keeps
            // both ends at 0 and gets no fade on that axis.
            switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                case Gravity.START:
                    x0 = 1f;
                    break;
                case Gravity.END:
                    x1 = 1f;
                    break;
            }
            // TOP starts the fade at the bottom so the full color is at the top; BOTTOM does the
            // reverse.
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    y0 = 1f;
                    break;
                case Gravity.BOTTOM:
                    y1 = 1f;
                    break;
            }
            // Final copies let the anonymous factory capture the chosen coordinates.
            final float x0f = x0, y0f = y0, x1f = x1, y1f = y1;
            paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                // Called with the drawable's current size, so the gradient is rebuilt to match
                // whenever the bounds change.
                @Override
                public Shader resize(int width, int height) {
                    //noinspection UnnecessaryLocalVariable
                    return new LinearGradient(width * x0f, height * y0f, width * x1f, height * y1f,
                            colors, null, Shader.TileMode.CLAMP);
                }
            });
            drawable = paintDrawable;
            drawableCache.put(key, paintDrawable);
        }
        return drawable;
    }

    /**
     * @return linked reason text of the item, or null if it has none or it links to the given section
     */
    public static CharSequence getReasonAttribution(FeedItem item, Section section, String usageType, boolean applyTheme) {
        // Uses only the reason's first section link, so that list must not be empty, and section
        // must not be null. Returns null when the link points at the shown section; missing reason
        // text falls back to the link's referring text.
        CharSequence attributionText = null;
        if (item.hasReason()) {
            String text = item.getReason().getText();
            FeedSectionLink reasonLink = item.getReason().getSectionLinks().get(0);
            if (!section.matchesSectionLink(reasonLink)) {
                if (text == null) {
                    text = reasonLink.referringText;
                }
                List<FeedSectionLink> links = Collections.singletonList(reasonLink);
                attributionText = FeedTextUtil.linkifyTextWithTheme(text, links, section, item.getFlintAd(), usageType, applyTheme, null);
            }
        }
        return attributionText;
    }

    /**
     * @return linked magazine title of the item, or null if there is none to show
     */
    public static CharSequence getMagazineAttribution(FeedItem item, Section section, String usageType, int linkColor, boolean applyTheme, boolean forceColored) {
        // Applies only to items whose service is "flipboard". forceColored shows the magazine even
        // inside that magazine's own section and colors it with linkColor; otherwise the themed
        // styling is used and a matching section hides it.
        CharSequence attributionText = null;
        if (item.getService() != null && item.getService().equals("flipboard")) {
            FeedSectionLink magazineLink = item.getMagazineSectionLink();
            if (magazineLink != null && (!section.matchesSectionLink(magazineLink) || forceColored)) {
                String subtitle = magazineLink.title;
                if (forceColored) {
                    attributionText = FeedTextUtil.linkifyTextWithColor(subtitle, Collections.singletonList(magazineLink), section, item.getFlintAd(), usageType, linkColor, null);
                } else {
                    attributionText = FeedTextUtil.linkifyTextWithTheme(subtitle, Collections.singletonList(magazineLink), section, item.getFlintAd(), usageType, applyTheme, null);
                }
            }
        }
        return attributionText;
    }

    public static Drawable createPressDrawable(int pressColor) {
        Drawable drawable;
        // On Lollipop and later a ripple in the press color is used, built with no content and no
        // mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = new RippleDrawable(ColorStateList.valueOf(pressColor), null, null);
        } else {
            drawable = new ColorDrawable(pressColor);
            StateListDrawable bg = new StateListDrawable();
            // Below Lollipop the color fades in and out over 200 ms when pressed or focused.
            bg.setEnterFadeDuration(200);
            bg.setExitFadeDuration(200);
            bg.addState(new int[]{ android.R.attr.state_pressed }, drawable);
            bg.addState(new int[]{ android.R.attr.state_focused }, drawable);
            // The empty state set matches everything, so it must come last; StateListDrawable uses
            // the first matching entry.
            bg.addState(new int[]{ }, null);
            drawable = bg;
        }
        return drawable;
    }

    /**
     * Uses the author image URL, then the configured opaque icon for any service other than
     * "flipboard"; otherwise null.
     */
    public static String getAuthorIconUrl(Image authorImage, String service) {
        String iconURL = authorImage != null ? authorImage.getImage() : null;
        if (iconURL == null && service != null && !service.equals("flipboard")) {
            iconURL = FlipboardManager.getInstance().getConfigService(service).icon64OpaqueURL;
        }
        return iconURL;
    }

    /**
     * An empty name gets the default avatar; any other name gets a tile with its uppercased first
     * character. The corner radius is half the size, so the tile is drawn as a circle, and the
     * palette index is the name hash's absolute value modulo 6.
     */
    public static Drawable getAvatarDrawable(Context context, String authorName, int sizePx) {
        Drawable avatarDrawable;
        if (TextUtils.isEmpty(authorName)) {
            avatarDrawable = ContextCompat.getDrawable(context, R.drawable.avatar_default);
        } else {
            FlipboardManager fm = FlipboardManager.getInstance();
            LetterTile.ShapeBuilder tileBuilder = LetterTile.builder().beginConfig().width(sizePx).height(sizePx).useFont(fm.getMediumTypeface()).endConfig();
            String letter = String.valueOf(Character.toUpperCase(authorName.charAt(0)));
            int colorIndex = Math.abs(authorName.hashCode()) % avatarColors.length;
            avatarDrawable = tileBuilder.buildRoundRect(letter, avatarColors[colorIndex], sizePx / 2);
        }
        return avatarDrawable;
    }

    /**
     * Without an image URL the letter tile is shown directly; with one it serves as the
     * placeholder while the image loads with roundPx corners.
     */
    public static void loadAvatar(Context context, String authorName, String imageUrl, FLMediaView avatarView, int sizePx, int roundPx) {
        Drawable avatarDrawable = getAvatarDrawable(context, authorName, sizePx);
        if (TextUtils.isEmpty(imageUrl)) {
            avatarView.setDrawable(avatarDrawable);
        } else {
            ImageManager.createBuilder(context).load(imageUrl).placeholder(avatarDrawable).transformWithRadius(roundPx).loadIntoMediaView(avatarView);
        }
    }

    /**
     * Covers four cases: user and magazine, user only, magazine only (the source domain takes the
     * user slot), and neither (just the source domain). The links list holds only the links that
     * exist and is passed to linkifyText in every case. A null item returns null.
     */
    public static CharSequence getSocialAttribution(Context context, FeedItem item) {
        CharSequence attribution = null;
        if (item != null) {
            FeedSectionLink authorLink = item.getAuthorSectionLink();
            FeedSectionLink magazineLink = item.getMagazineSectionLink();

            List<FeedSectionLink> links = new ArrayList<>();
            if (authorLink != null) {
                links.add(authorLink);
            }
            if (magazineLink != null) {
                links.add(magazineLink);
            }

            String authorName = authorLink == null ? null : authorLink.title;
            String magazineName = magazineLink == null ? null : magazineLink.title;

            if (!TextUtils.isEmpty(authorName) && !TextUtils.isEmpty(magazineName)) {
                String text = String.format(context.getResources().getString(R.string.flipped_by_user_in_magazine_format),
                        authorName, magazineName);
                attribution = FeedTextUtil.linkifyText(text, links, null, null, "social_card");
            } else if (!TextUtils.isEmpty(authorName) && TextUtils.isEmpty(magazineName)) {
                attribution = FeedTextUtil.linkifyText(authorName, links, null, null, "social_card");
            } else if (TextUtils.isEmpty(authorName) && !TextUtils.isEmpty(magazineName)) {
                String text = String.format(context.getResources().getString(R.string.flipped_by_user_in_magazine_format),
                        item.getSourceDomain(), magazineName);
                attribution = FeedTextUtil.linkifyText(text, links, null, null, "social_card");
            } else {
                attribution = FeedTextUtil.linkifyText(item.getSourceDomain(), links, null, null, "social_card");
            }
        }
        return attribution;
    }

    /**
     * Returns null for zero or negative counts and uses the singular string only for exactly 1.
     */
    public static String getCountLabel(Resources res, int count, int singularResId, int pluralResId) {
        String countStr;
        if (count <= 0) {
            countStr = null;
        } else {
            String countFormat = count == 1 ? res.getString(singularResId) : res.getString(pluralResId);
            countStr = Formatter.format(countFormat, count);
        }
        return countStr;
    }

    /**
     * Styles only the leading '#': light typeface and the current text color at half its alpha, so
     * an opaque color drops to alpha 127.
     */
    public static CharSequence hashtagText(CharSequence hashtag) {
        SpannableStringBuilder span = new SpannableStringBuilder("#" + hashtag);
        // The alpha is halved inside applyTypeface so it is taken from the paint's color at draw
        // time rather than fixed when the span is made.
        span.setSpan(new FeedTextUtil.TypefaceSpan(FlipboardManager.getInstance().getLightTypeface()) {
            @Override
            public final void applyTypeface(TextPaint p, Typeface tf) {
                super.applyTypeface(p, tf);
                int textColor = p.getColor();
                int alpha = Color.alpha(textColor) / 2;
                int color = Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
                p.setColor(color);
            }
        }, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Suffixes for 1000 to the powers 1 through 6.
     */
    private static final char[] countSuffixes = new char[]{'k', 'M', 'G', 'T', 'P', 'E'};
    /**
     * Below 1,000 the number is printed as is; below 100,000 it gets locale grouping, so 12345
     * becomes "12,345" in an English locale. Larger values are divided by 1000 to the power
     * floor(log base 1000) and get the matching suffix: 1,234,567 gives index 2 and "1.2M",
     * 250,000 gives index 1 and "250k". The sign is kept, so -250,000 gives "-250k".
     */
    public static String formatCompactCount(long count) {
        String formatted;
        double absCount = Math.abs(count);
        if (absCount < 1000) {
            formatted = Long.toString(count);
        } else if (absCount < 100000) {
            formatted = String.format(Locale.getDefault(), "%,d", count);
        } else {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            // Ties round to the even digit, so 1.25 shows as 1.2 rather than 1.3.
            format.setRoundingMode(RoundingMode.HALF_EVEN);
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(1);
            int maxSuffixIndex = countSuffixes.length;
            // Capped at 6 so the largest long, about 9.2 × 10^18, maps to 'E' rather than past the
            // end of the suffix array.
            int countSuffixIndex = Math.min(maxSuffixIndex, (int) (Math.log(absCount) / Math.log(1000)));
            char suffix = countSuffixes[countSuffixIndex - 1];
            formatted = Formatter.format("%s%s", format.format(count / Math.pow(1000, countSuffixIndex)), suffix);
        }
        return formatted;
    }
}
