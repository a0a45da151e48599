/*
 * Lays out one page of a section by choosing which feed items fill each area of a page template,
 * and adds up a score for how well they fit. The main constructor works through the areas in
 * order. It may first bundle status items into a synthetic list item. For each later area it picks
 * the highest-scoring unused lead item, and a sidebar pagebox can win one area instead. scoreItem
 * holds the per-item size heuristics and relies on measureText and scoreSizeFit. The other
 * constructors build fixed pages, and writeToParcel stores only identifiers, which the Parcel
 * constructor resolves again through the current user's sections.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import flipboard.ads.AdUtil;
import flipboard.app.R;
import flipboard.gui.section.item.SectionPostView;
import flipboard.base.JsonHelper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.MediaFile;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.AdManager;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;
import flipboard.util.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Items are appended in area order, so with the main constructor items.get(k) fills template area
 * k, including the list item in area 0 when one is built. The list ends early when an area could
 * not be filled.
 */
public final class SectionPageGroup implements Parcelable {
    /**
     * Unparceling goes through the Parcel constructor, which looks items up again rather than
     * reading them from the parcel.
     */
    public static final Parcelable.Creator<SectionPageGroup> CREATOR = new Parcelable.Creator<SectionPageGroup>() {
        @Override
        public final SectionPageGroup createFromParcel(Parcel in) {
            return new SectionPageGroup(in);
        }

        @Override
        public final SectionPageGroup[] newArray(int size) {
            return new SectionPageGroup[size];
        }
    };
    /**
     * Null only for pages built with the PageType constructor, or when a parcel carried no section
     * id.
     */
    public final flipboard.service.Section section;
    public final SectionPageTemplate template;
    public final List<FeedItem> items;
    /**
     * Null here, or a pagebox that is only a candidate; hasPagebox reports whether it actually
     * took an area.
     */
    public final SidebarGroup pagebox;
    public final PageType pageType;
    /**
     * Set only by the ad constructor and never written to a parcel.
     */
    public final AdManager.AdPlacement adSource;
    /**
     * Sum of the per-area scores, plus 1000 per tweet in a tweet list. It is forced to -100000
     * when an area gets nothing.
     */
    public int score;
    int index;
    public boolean hasTweetList;
    transient boolean pendingLayout;
    public FeedItemState franchise;
    /**
     * Becomes true once the pagebox occupies an area, which stops it competing for later areas.
     */
    private boolean pageboxPlaced;
    /** Set while the ads on this page still have to be set up for the current viewing session. */
    public boolean isAdsNeedInit;


    /**
     * Fills areas greedily from first to last, and an item placed in one area is excluded from
     * later ones. With keepItemOrder, area k may only take lead item k, so the feed order is
     * preserved.
     */
    public SectionPageGroup(Section section, SectionPageTemplate template, List<FeedItem> items, SidebarGroup pagebox, boolean areasOrientedToPortrait, int windowWidth, int windowHeight, boolean keepItemOrder) {
        this.template = template;
        this.section = section;
        this.adSource = null;
        // A pagebox whose hint type is not in FeedItemUtil.PAGEBOX_TYPES is dropped, so it never
        // competes for an area.
        if (pagebox != null && pagebox.getPageboxHints() != null && !FeedItemUtil.PAGEBOX_TYPES.contains(pagebox.getPageboxHints().type)) {
            pagebox = null;
        }
        this.pagebox = pagebox;
        this.pageType = PageType.REGULAR;
        this.franchise = null;
        this.items = new ArrayList<>(20);
        Set<String> itemIds = new HashSet<>(this.items.size());
        List<SectionPageTemplate.Area> areas = new ArrayList<>(template.getAreas(areasOrientedToPortrait));
        int areaCount = areas.size();
        int areaIdx = 0;
        if (template.getTweetList()) {
            // Collect enough status items to fill the tweet list area
            DisplayMetrics dm = FlipboardManager.getInstance().getResources().getDisplayMetrics();
            // With density 2.0 and scaledDensity 2.0 this gives 6 statuses. With a larger font
            // scale, scaledDensity 2.6 gives 4.6, which truncates to 4, so bigger text means fewer
            // tweets.
            int max = (int) ((6.0f * dm.density) / dm.scaledDensity);
            ArrayList<FeedItem> tweetList = new ArrayList<>(max);
            int listSize = items.size();
            int cursor = 0;
            // Scans at most 3 × max leading feed entries and stops as soon as max statuses are
            // found; null and non-status entries are skipped.
            while (tweetList.size() < max && cursor < max * 3 && cursor < listSize) {
                FeedItem item = items.get(cursor);
                if (item != null && item.isStatus()) {
                    tweetList.add(item);
                }
                cursor++;
            }
            // The list is built only if a full set was found; otherwise no ids are reserved and
            // placement starts at area 0. areaIdx becomes 1 because the list item takes area 0.
            // areaCount grows so that the lead window still covers the areas: with 3 areas and 6
            // tweets it becomes 8.
            if (tweetList.size() >= max) {
                for (FeedItem tweet : tweetList) {
                    itemIds.add(tweet.getId());
                }
                this.score = this.score + (tweetList.size() * 1000);
                areaIdx = 1;
                areaCount += tweetList.size() - 1;
                FeedItem listItem = new FeedItem();
                listItem.setType("list");
                listItem.setReferredByItems(tweetList);
                this.items.add(listItem);
            }
        }
        // Only the first areaCount feed items are candidates. Statuses already in the list are
        // still in this window, and the itemIds check skips them.
        List<FeedItem> leadItems = items.subList(0, Math.min(areaCount, items.size()));
        while (areaIdx < areas.size()) {
            SectionPageTemplate.Area area = areas.get(areaIdx);
            // With keepItemOrder, area 2 searches only index range [2, 3), and a short feed makes
            // that range empty. Otherwise every lead item competes for every area.
            boolean useLeadItems = keepItemOrder;
            int maxIdx = useLeadItems ? Math.min(areaIdx + 1, leadItems.size()) : leadItems.size();
            int minIdx = useLeadItems ? areaIdx : 0;
            int bestItemScore = Integer.MIN_VALUE;
            FeedItem bestItem = null;
            // j counts candidates from minIdx. When the order is free it equals the candidate's
            // index in leadItems, which the order penalty below compares with the area index.
            int j = 0;
            for (int i = minIdx; i < maxIdx; i++) {
                FeedItem candidate = leadItems.get(i);
                // Null entries, albums, groups and any item whose id is already placed never
                // compete.
                if (candidate != null && !candidate.isAlbum() && !candidate.isGroup() && !itemIds.contains(candidate.getId())) {
                    int itemScore = 0;
                    // On a single-area page, a pinned notification is pushed down so that almost
                    // anything else wins.
                    if (areas.size() == 1 && candidate.getPinnedNotification()) {
                        itemScore = -50000;
                    }
                    // For numbered sections and one specific partner id, a candidate not at the
                    // area's own position loses 10000, which strongly favors keeping the feed
                    // order.
                    if (this.section.getMeta().isNumbered() || (this.section.getMeta().getPartnerId() != null && this.section.getMeta().getPartnerId().equals("nytimes"))) {
                        if (areaIdx != j) {
                            itemScore -= 10000;
                        }
                    }
                    // Numbered sections skip size fitting, so the order penalty alone decides.
                    if (!this.section.getMeta().isNumbered()) {
                        itemScore += scoreItem(windowWidth, windowHeight, area, this.section, candidate, areasOrientedToPortrait, null);
                    }
                    boolean mustBeFullBleed = false;
                    // Only phone pages with several areas check whether the candidate would render
                    // full bleed. Media always does; a post does when LayoutChooser picks
                    // FULL_BLEED or IMAGE_TOP.
                    if (areas.size() > 1) {
                        if (FlipboardManager.getInstance().isPhone()) {
                            if (candidate.isImage() || candidate.isVideo() || candidate.isAudio()) {
                                mustBeFullBleed = true;
                            } else if (candidate.isPost()) {
                                boolean isLayoutBanner;
                                int width = (int) (((float) windowWidth) * area.getWidth());
                                int height = (int) (((float) windowHeight) * area.getHeight());
                                boolean layoutAreaForcedFullBleed = area.getFullBleedPortrait() || candidate.getWantsFullPage();
                                // An area counts as a banner only when it starts at the top, spans
                                // the full width, and the page has at least 3 areas.
                                if (area.getY(areasOrientedToPortrait) != 0.0f || area.getWidth(areasOrientedToPortrait) != 1.0f) {
                                    isLayoutBanner = false;
                                } else if (areas.size() >= 3) {
                                    isLayoutBanner = true;
                                } else {
                                    isLayoutBanner = false;
                                }
                                SectionPostView.PostLayout layout = SectionPostView.LayoutChooser.chooseLayout(width, height, height, candidate, layoutAreaForcedFullBleed && candidate.canShowFullBleedImage(area.getWidth(), area.getHeight()), isLayoutBanner, false);
                                mustBeFullBleed = layout == SectionPostView.PostLayout.FULL_BLEED || layout == SectionPostView.PostLayout.IMAGE_TOP;
                            }
                            // Full-bleed candidates lose 500 on pages with 4 or more areas. On
                            // smaller pages they lose 10000 in a second area shorter than a third
                            // of the height, or in any later area. In the first area of a page
                            // with fewer than 4 areas they gain 100.
                            if (mustBeFullBleed) {
                                if (areas.size() >= 4) {
                                    itemScore -= 500;
                                } else if (areaIdx == 1 && area.getHeight() < 0.33f) {
                                    itemScore -= 10000;
                                } else if (areaIdx > 1) {
                                    itemScore -= 10000;
                                }
                                if (areas.size() < 4 && areaIdx == 0) {
                                    itemScore += 100;
                                }
                            }
                        }
                    }
                    // The first eligible candidate is always taken, and later ones replace it only
                    // with a strictly higher score, so ties keep the earlier item.
                    if (bestItem == null || bestItemScore < itemScore) {
                        bestItem = candidate;
                        bestItemScore = itemScore;
                    }
                }
                j++;
            }
            // The pagebox competes for this area against the best regular item
            if (!(pagebox == null || this.pageboxPlaced)) {
                // Setting -10000 for an area on the left edge replaces the base value rather than
                // adding to it. A right-hand half area (x 0.5, width 0.5) ends at 40000; a
                // full-width area ends at -10000 + 20000 = 10000.
                int pageboxScore = 20000;
                if (area.getX() == 0.0f) {
                    pageboxScore = -10000;
                }
                if (((double) (area.getX() + area.getWidth())) > 0.95d) {
                    pageboxScore += 20000;
                }
                Resources resources = FlipboardManager.getInstance().getResources();
                // Area size in dp. A 1080 px window, an area width of 0.5 and density 3.0 give 180
                // dp.
                int widthForHint = (int) ((((float) windowWidth) * area.getWidth()) / resources.getDisplayMetrics().density);
                int heightForHint = (int) ((((float) windowHeight) * area.getHeight()) / resources.getDisplayMetrics().density);
                // List pageboxes want 300–500 dp width and 500–900 dp height. Others want
                // 150000–450000 dp² of area. For example, a 180×400 dp list area scores 40000 −
                // 30000 − 60000 = −50000 at the right edge.
                if (pagebox.getPageboxHints().type.equals("pageboxList")) {
                    if (widthForHint < 300) {
                        pageboxScore -= 30000;
                    }
                    if (widthForHint > 500) {
                        pageboxScore -= 30000;
                    }
                    if (heightForHint < 500) {
                        pageboxScore -= 60000;
                    }
                    if (heightForHint > 900) {
                        pageboxScore -= 10000;
                    }
                } else {
                    int sizeForAreaHint = widthForHint * heightForHint;
                    if (sizeForAreaHint < 150000) {
                        pageboxScore -= 50000;
                    } else if (sizeForAreaHint > 450000) {
                        pageboxScore -= 50000;
                    }
                }
                // When no regular item was eligible, bestItemScore is still Integer.MIN_VALUE, so
                // the pagebox takes the area whatever its score. The synthetic item uses the group
                // id as its id so that itemIds records it.
                if (pageboxScore > bestItemScore) {
                    FeedItem feedItem = new FeedItem();
                    feedItem.setType("pagebox");
                    feedItem.setId(pagebox.groupId);
                    feedItem.setGroupId(pagebox.groupId);
                    feedItem.setSidebarType(pagebox.getPageboxHints().type);
                    bestItem = feedItem;
                    this.pageboxPlaced = true;
                    bestItemScore = pageboxScore;
                }
            }
            // When neither an item nor the pagebox is available, the page is marked unusable and
            // the remaining areas stay empty.
            if (bestItem == null) {
                this.score = -100000;
                break;
            }
            // Each area's contribution is clamped at -100000, so a single terrible fit such as
            // -500000 costs no more than an empty area.
            this.score += Math.max(-100000, bestItemScore);
            this.items.add(bestItem);
            itemIds.add(bestItem.getId());
            areaIdx++;
        }
    }

    /**
     * Placeholder page with the backup template, no section, no items and a score of 0.
     */
    SectionPageGroup(PageType pageType) {
        this.pageType = pageType;
        this.template = SectionPageTemplates.backupTemplate;
        this.section = null;
        this.pagebox = null;
        this.items = Collections.emptyList();
        this.adSource = null;
    }

    /**
     * Single-area page holding only the pagebox. It is marked as placed so that hasPagebox is
     * true; the pagebox and its hints must be non-null.
     */
    SectionPageGroup(Section section, SidebarGroup pagebox) {
        this.template = SectionPageTemplates.backupTemplate;
        this.section = section;
        this.pagebox = pagebox;
        this.pageboxPlaced = true;
        this.pageType = PageType.REGULAR;
        FeedItem item = new FeedItem();
        item.setType("pagebox");
        item.setId(pagebox.groupId);
        item.setGroupId(pagebox.groupId);
        item.setSidebarType(pagebox.getPageboxHints().type);
        this.items = new ArrayList<>(StringUtil.asList(new FeedItem[]{item}));
        this.adSource = null;
    }

    /**
     * One-item page. Its score is 10 per child item, so an item with 4 children gives 40, and an
     * item without children gives 0.
     */
    SectionPageGroup(Section section, SectionPageTemplate template, FeedItem item, PageType pageType) {
        this.template = template;
        this.items = Collections.singletonList(item);
        if (!(item.getItems() == null || item.getItems().isEmpty())) {
            this.score += item.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.pageType = pageType;
        this.franchise = null;
        this.adSource = null;
    }

    /**
     * The only constructor that records an ad placement; the score stays at 0.
     */
    public SectionPageGroup(Section section, SectionPageTemplate template, FeedItem ad, AdManager.AdPlacement adPlacement) {
        this.section = section;
        this.template = template;
        this.adSource = adPlacement;
        this.items = Collections.singletonList(ad);
        this.pagebox = null;
        this.pageType = PageType.AD;
    }

    /**
     * Reads back the Bundle from writeToParcel. A missing template name or item id array throws. A
     * template name that no longer resolves is reported as a non-fatal crash and then thrown.
     */
    SectionPageGroup(Parcel in) {
        this.franchise = null;
        Bundle parts = in.readBundle(getClass().getClassLoader());
        String templateName = parts.getString("template");
        String[] itemIds = parts.getStringArray("itemIds");
        String sectionId = parts.getString("sectionId");
        this.pageType = PageType.valueOf(parts.getString("pageType"));
        if (templateName == null || itemIds == null) {
            throw new IllegalArgumentException("Not enough information to unparcel group");
        }
        SectionPageTemplate template = FlipboardManager.getInstance().findTemplateByName(templateName);
        if (template == null) {
            IllegalArgumentException e = new IllegalArgumentException("Couldn't find template");
            CrashReporter.reportNonFatal(e, "Template name was " + templateName);
            throw e;
        }
        this.template = template;
        this.items = new ArrayList<>(itemIds.length);
        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        // An unknown section id still yields a bare Section built from that id, so section is null
        // only when no id was written, and then items stays empty.
        this.section = (section != null || sectionId == null) ? section : new Section(sectionId, null, null, null, null, false);
        if (this.section != null) {
            // Each id is looked up in the section. The first miss falls back to the stored pagebox
            // JSON, which is removed so that it is used at most once. A later miss, or missing
            // JSON, becomes a "sync failed" placeholder post.
            for (String id : itemIds) {
                FeedItem item = this.section.findItem(id);
                if (item == null) {
                    String json = parts.getString("pageboxItem");
                    if (json != null) {
                        item = JsonHelper.fromJson(json, FeedItem.class);
                    }
                    parts.remove("pageboxItem");
                }
                if (item == null) {
                    item = new FeedItem("post");
                    item.setTitle(FlipboardManager.getInstance().appContext.getString(R.string.sync_failed));
                    item.setStrippedExcerptText(FlipboardManager.getInstance().appContext.getString(R.string.please_try_again_later));
                }
                this.items.add(item);
            }
        }
        // A missing key reads back as 0.
        this.score = parts.getInt("score");
        String pageboxGroupJson = parts.getString("pagebox");
        SidebarGroup sidebarGroup = pageboxGroupJson != null ? JsonHelper.fromJson(pageboxGroupJson, SidebarGroup.class) : null;
        this.pagebox = sidebarGroup;
        // The franchise comes back only if its group item is still found in its section; otherwise
        // it is null.
        Bundle franchiseMeta = parts.getBundle("franchiseMeta");
        if (franchiseMeta != null) {
            Section foundSection = FlipboardManager.getInstance().getCurrentUser().findSection(franchiseMeta.getString("franchiseGroupItemSectionId"));
            FeedItem foundItem = foundSection != null ? foundSection.findItem(franchiseMeta.getString("franchiseGroupItemId")) : null;
            FeedItemState state = null;
            if (foundItem != null) {
                state = new FeedItemState(foundItem);
                state.pageIndex = franchiseMeta.getInt("pageInFranchise");
                state.pageCount = franchiseMeta.getInt("totalPagesInFranchise");
                state.sectionRemoteId = franchiseMeta.getString("remoteid");
                state.sectionTitle = franchiseMeta.getString("title");
                state.footerTitle = franchiseMeta.getString("footerTitle");
            }
            this.franchise = state;
        }
        // An unparceled group never has an ad placement.
        this.adSource = null;
    }

    /**
     * Returns a fit score for putting the item in the area, where higher is better. Penalties run
     * into the tens of thousands and bonuses into the hundreds. logBuilder is only passed to the
     * recursive call.
     */
    static int scoreItem(int windowWidth, int windowHeight, SectionPageTemplate.Area area, Section section, FeedItem item, boolean areasOrientedToPortrait, StringBuilder logBuilder) {
        float boost;
        float prominence = item.getProminence();
        String density = section.getProminenceOverrideType();
        // Media, section and native-ad items ignore prominence and get a boost of 1.0.
        if (item.isNativeAd() || item.isVideo() || item.isSection() || item.isAudio()) {
            boost = 1.0f;
        } else {
            // A section density override replaces prominence with 0.3 or 0.6. The boost then
            // becomes 1.4 or 0.9; at 0.5 both formulas give 1.0, so the curve is continuous.
            if (density != null) {
                if (density.equals(Section.highDensity)) {
                    prominence = 0.3f;
                } else if (density.equals(Section.lowDensity)) {
                    prominence = 0.6f;
                }
            }
            if (prominence > 0.5f) {
                boost = 1.5f - prominence;
            } else {
                boost = 2.0f - (2.0f * prominence);
            }
        }
        int score = 0;
        float width = area.getWidth(areasOrientedToPortrait);
        float height = area.getHeight(areasOrientedToPortrait);
        // The area is scaled by the boost and converted to dp. A 1080×1920 window, a 0.5×0.5 area,
        // a boost of 1.4 and density 3 give 756 px, which is 252 dp.
        int areaPixelWidth = (int) (((float) windowWidth) * width);
        int areaPixelHeight = (int) (((float) windowHeight) * height);
        float screenDensity = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
        int saneWidth = (int) (((float) areaPixelWidth) * boost);
        int saneHeight = (int) (((float) areaPixelHeight) * boost);
        int saneWidthDp = (int) (((float) saneWidth) / screenDensity);
        int saneHeightDp = (int) (((float) saneHeight) / screenDensity);
        // A zero-size area returns -50000 at once, before any type-specific scoring.
        if (saneWidthDp <= 0 || saneHeightDp <= 0) {
            return -50000;
        }
        float aspect = ((float) saneWidth) / ((float) saneHeight);
        // Short windows are penalized for every type. A window 250 dp tall gives -1000 - 25×10 =
        // -1250.
        int saneHeightForItemDp = (int) (((float) windowHeight) / screenDensity);
        if (saneHeightForItemDp < 275) {
            score = -1000 - ((275 - saneHeightForItemDp) * 10);
        }
        boolean forceFullBleed = (areasOrientedToPortrait && area.getFullBleedPortrait()) || (!areasOrientedToPortrait && area.getFullBleedLandscape());
        DisplayMetrics metrics = FlipboardManager.getInstance().getResources().getDisplayMetrics();
        // Roundups need at least 320×480 dp and have no upper bound.
        if (item.isRoundUp()) {
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 320;
            bounds.minHeight = 480;
            bounds.maxWidth = Integer.MAX_VALUE;
            bounds.maxHeight = Integer.MAX_VALUE;
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        }
        FeedItem captionItem = item.getCaptionItem();
        // Caption space counts only for a non-empty caption on an item whose own prominence, not
        // the override, is at least 0.5.
        boolean hasCaption = captionItem != null && !captionItem.getText().isEmpty() && item.getProminence() >= 0.5f;
        if (item.isStatus()) {
            // Wide areas (aspect above 1.2) suit a status by +200, and tall ones (below 0.8) cost
            // 200.
            if (aspect > 1.2f) {
                score += 200;
            }
            if (aspect < 0.8f) {
                score -= 200;
            }
            FeedItem content = item.findOriginal();
            String statusText = content.getPlainText();
            // A status without text falls back to its first URL; a status with neither loses
            // 10000.
            if ((statusText == null || statusText.length() == 0) && content.getUrls() != null && !content.getUrls().isEmpty()) {
                statusText = content.getUrls().get(0);
            }
            if (statusText != null) {
                Pair<Integer, Integer> dim = measureText(statusText, saneWidthDp, R.dimen.section_status_text_large);
                int textWidth = dim.first;
                int textHeight = dim.second;
                // The height left for text is what remains after fixed chrome: 50 dp, 15 more for
                // retweet attribution, 60, and 90 more for double-chin attribution. A 400 dp area
                // leaves 290, or 200 with double-chin attribution.
                int residualHeightDp = saneHeightDp - 50;
                if (content.hasRetweetAttribution()) {
                    residualHeightDp -= 15;
                }
                residualHeightDp -= 60;
                if (item.hasDoubleChinAttribution()) {
                    residualHeightDp -= 90;
                }
                int captionTextWidth = 0;
                int captionHeight = 0;
                if (hasCaption) {
                    Pair<Integer, Integer> captionDim = measureText(captionItem.getText(), saneWidthDp, R.dimen.section_status_text_small);
                    captionTextWidth = captionDim.first;
                    captionHeight = captionDim.second;
                }
                // Subtracts twice the item spacing in dp and never drops below 1, which keeps the
                // ratios below finite.
                int allowedHeight = Math.max((int) (((float) residualHeightDp) - (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.item_space)) / screenDensity) * 2.0f), 1);
                // A ratio of 4 or more means the text leaves the area mostly empty. It is capped
                // at 100, so the worst penalty is about -10 × 158 = -1584.
                float fillRatio = (saneWidthDp * allowedHeight) / (captionHeight + textHeight);
                if (fillRatio >= 4.0f) {
                    fillRatio = Math.min(fillRatio, 100.0f);
                    score += (int) (-10.0d * Math.pow((double) fillRatio, 1.1d));
                }
                float textPixels = (float) (textWidth + captionTextWidth);
                float totalImageTextArea = (float) (saneWidthDp * allowedHeight);
                // Text filling over 80% of the area is penalized in proportion, for example -1500
                // at a ratio of 1.0.
                if (((double) (textPixels / totalImageTextArea)) > 0.8d) {
                    score += (int) (-1500.0f * (textPixels / totalImageTextArea));
                }
            } else {
                score -= 10000;
            }
        } else if (item.isImage()) {
            // The available height is reduced in pixels for the attribution, title lines and body
            // lines. Characters per line are estimated as width × 1.8 / text size: 600 px at size
            // 30 gives 36 characters per line, so an 80-character title takes 3 lines and 90 px.
            if (item.hasDoubleChinAttribution()) {
                saneHeight = (int) (((float) saneHeight) - (90.0f * screenDensity));
            }
            if (item.getStrippedTitle() != null) {
                int font = FlipboardManager.getInstance().isTablet() ? R.dimen.section_item_text_normal : R.dimen.section_status_text_small;
                int captionBoxHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(font);
                int captionLines = (int) Math.ceil(((float) item.getStrippedTitle().length()) / ((float) ((int) ((((double) saneWidth) * 1.8d) / ((double) captionBoxHeight)))));
                saneHeight -= captionLines * captionBoxHeight;
            }
            if (item.getPrimaryItem().getPlainText() != null) {
                int bodyTextPixels = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.attribution_status_body);
                int titleLines = (int) Math.ceil(((float) item.getPrimaryItem().getPlainText().length()) / ((float) ((int) ((((double) saneWidth) * 1.8d) / ((double) bodyTextPixels)))));
                saneHeight -= titleLines * bodyTextPixels;
            }
            // An area that forces full bleed gives +250 and returns 54 dp of height, because the
            // text overlays the image.
            if (forceFullBleed && item.canShowFullBleedImage(width, height)) {
                score += 250;
                saneHeight = (int) (((float) saneHeight) + (54.0f * screenDensity));
            }
            Image image = item.getAvailableImage();
            float sizeDiff = ((float) saneWidth) / ((float) saneHeight);
            float originalWidth = image != null ? (float) image.getOriginal_width() : 0.0f;
            float origHeight = image != null ? (float) image.getOriginal_height() : 0.0f;
            // Fall back to a default aspect ratio when the image has no known size
            if (image != null && (image.getOriginal_width() == 0 || image.getOriginal_height() == 0)) {
                originalWidth = 480.0f;
                origHeight = 320.0f;
            }
            // An image with one unknown side uses the default 480×320 set above. With no image at
            // all, the score loses twice the longer area side in pixels.
            if (originalWidth > 0.0f && origHeight > 0.0f) {
                int imageScore = 0;
                float origRatio = originalWidth / origHeight;
                // mismatch is the image aspect minus the area aspect. At 1.5 against 1.0 the
                // result is -100 + 200 = 100. A near-exact match gives 100/0.07, which is 1428. An
                // image much narrower than the area (-0.5) gives -1200.
                float mismatch = origRatio - sizeDiff;
                if (((double) mismatch) > 0.2d) {
                    imageScore = (int) (-50.0d / Math.max(0.07d, 1.0f - mismatch));
                }
                if (mismatch < -0.07d) {
                    imageScore += (int) (-600.0d / Math.max(0.01d, mismatch + 1.0f));
                } else {
                    imageScore += (int) (100.0d / Math.max(0.07d, mismatch));
                }
                // Upscaling beyond 3× costs 100 per unit of the larger factor: a 1500 px area over
                // a 400 px image gives 3.75, which is -375.
                float wayBigger = ((float) saneWidth) / originalWidth;
                float wayTaller = ((float) saneHeight) / origHeight;
                if (wayBigger > 3.0f && wayBigger > wayTaller) {
                    imageScore = (int) ((-100.0f * wayBigger) + ((float) imageScore));
                } else if (wayTaller > 3.0f) {
                    imageScore = (int) ((-100.0f * wayTaller) + ((float) imageScore));
                }
                score += imageScore;
            } else {
                score += Math.max(saneWidth, saneHeight) * -2;
            }
        } else if (item.isPost()) {
            Image image = item.getAvailableImage();
            // Posts start at +150, plus 100 when the area forces full bleed and the image can show
            // it.
            score += 150;
            if (forceFullBleed && item.canShowFullBleedImage(width, height)) {
                score += 100;
            }
            int titleTextHeight = 0;
            int titlePixels = 0;
            // These estimates are areas in dp², computed as lines × width × text size and scaled
            // by scaledDensity/density for the user's font scale. One uses the large title size
            // and one the small size.
            if (item.getStrippedTitle() != null) {
                int largeTitleSize = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_post_title_large)) / screenDensity);
                int titleTextSize = FlipboardManager.getInstance().isTablet() ? R.dimen.section_post_title_small_tablet : R.dimen.section_post_title_tiny;
                int smallTitleSize = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(titleTextSize)) / screenDensity);
                titleTextHeight = (int) (((int) Math.ceil(((float) item.getStrippedTitle().length()) / ((float) ((int) ((1.8d * saneWidthDp) / largeTitleSize)))) * saneWidthDp * largeTitleSize) * metrics.scaledDensity / screenDensity);
                titlePixels = (int) (((int) Math.ceil(((float) item.getStrippedTitle().length()) / ((float) ((int) ((1.8d * saneWidthDp) / smallTitleSize)))) * saneWidthDp * smallTitleSize) * metrics.scaledDensity / screenDensity);
            }
            String excerptText = item.getStrippedExcerptText();
            if (excerptText == null) {
                excerptText = item.getPrimaryItem().getPlainText();
            }
            int excerptBigTextHeight = 0;
            int excerptTextHeight = 0;
            if (excerptText != null) {
                int excerptBigPixels = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_item_text_excerpt_large)) / screenDensity);
                excerptBigTextHeight = (int) ((excerptBigPixels * ((int) Math.ceil(((float) excerptText.length()) / ((float) ((int) ((1.8d * saneWidthDp) / excerptBigPixels)))) * saneWidthDp)) * metrics.scaledDensity / screenDensity);
                int excerptTextPixels = (int) (((float) FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_item_text_excerpt)) / screenDensity);
                // The compact excerpt estimate is limited to 2 lines on a phone when the post has
                // an image, and 5 otherwise.
                int maxExcerptLines = !FlipboardManager.getInstance().isTablet() && image != null ? 2 : 5;
                excerptTextHeight = (int) ((Math.min(maxExcerptLines, (int) ((1.8d * saneWidthDp) / excerptTextPixels)) * excerptTextPixels * saneWidthDp) * metrics.scaledDensity / screenDensity);
            }
            // The full-size estimate adds the image area when its dimensions are valid and
            // prominence exceeds 0.25, with the displayed width capped at twice the original
            // width.
            int requiredHeight = titleTextHeight + excerptBigTextHeight;
            if (image != null && image.hasValidDimensions() && prominence > 0.25f) {
                int imagePixelWidth = Math.min(saneWidth, image.getOriginal_width() * 2);
                // The image height is scaled by the ratio of the displayed width to the original
                // width.
                requiredHeight += (int) ((((double) imagePixelWidth) / image.getOriginal_width() * image.getOriginal_height()) * imagePixelWidth / screenDensity / screenDensity);
            }
            boolean justShowTitle = prominence >= 0.5f && item.getPrimaryItem() != item;
            boolean attributionSpace = item.hasDoubleChinAttribution() || justShowTitle;
            int extraAttributionHeight = 0;
            int extraAttributionPixels = 0;
            // On phones, attribution rows take 100 dp, 80 more for double-chin attribution, and
            // 140 more for a service item with text; a caption is measured as extra space.
            if (FlipboardManager.getInstance().isPhone() && attributionSpace) {
                saneHeightDp -= 100;
                if (item.hasDoubleChinAttribution()) {
                    saneHeightDp -= 80;
                }
                if (item.hasServiceItem() && !StringUtil.isEmpty(item.getPrimaryItem().getPlainText())) {
                    saneHeightDp -= 140;
                }
                if (hasCaption) {
                    Pair<Integer, Integer> captionDim2 = measureText(captionItem.getText(), saneWidthDp, R.dimen.section_status_text_small);
                    extraAttributionPixels = captionDim2.first;
                    extraAttributionHeight = captionDim2.second;
                }
            }
            // A non-positive height costs 100000. If the full layout fits, surplus space costs 500
            // per unit of the ratio above 1, capped at 18: a ratio of 3 costs 1000, and the most
            // it can cost is 9000.
            float availableArea = (float) (saneWidthDp * saneHeightDp);
            if (saneHeightDp <= 0) {
                score -= 100000;
            } else if (availableArea / (((float) extraAttributionHeight) + requiredHeight) >= 1.0f) {
                score = (int) ((Math.min((availableArea / (((float) extraAttributionHeight) + requiredHeight)) - 1.0f, 18.0f) * -500.0f) + ((float) score));
            } else {
                // Otherwise the compact layout is tried, with a fixed image allowance of 87500 dp²
                // on tablets or 55000 on phones. A fill ratio of 1.0 costs 100/0.3, which is 333,
                // and from about 1.242 upward the cost is 10000.
                float smallerRequired = titlePixels + excerptTextHeight;
                if (item.getImageUrl() != null && prominence > 0.25f) {
                    if (FlipboardManager.getInstance().isTablet()) {
                        smallerRequired += 87500.0f;
                    } else {
                        smallerRequired += 55000.0f;
                    }
                }
                float fillRatio = (smallerRequired + ((float) extraAttributionPixels)) / availableArea;
                if (((double) fillRatio) >= 0.5d) {
                    score += (int) (-100.0d / Math.max(1.5d - (((double) fillRatio) * 1.2d), 0.01d));
                    new StringBuilder("tooSmall(").append(fillRatio).append(")");
                }
            }
        } else if (item.isVideo()) {
            // Video and the types below are judged only by how far the area falls outside a dp
            // size range; see scoreSizeFit.
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 325;
            bounds.minHeight = 400;
            bounds.maxWidth = 450;
            bounds.maxHeight = 600;
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        } else if (item.isAudio()) {
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 300;
            bounds.minHeight = 450;
            bounds.maxWidth = 450;
            bounds.maxHeight = 600;
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        } else if (item.isSection()) {
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 300;
            bounds.minHeight = FlipboardManager.getInstance().isTablet() ? 500 : 450;
            bounds.maxWidth = 450;
            bounds.maxHeight = 600;
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        } else if (item.isNativeAd()) {
            boolean scrapFacebookTop = ConfigAccess.getConfigSetting().DisableFacebookAdImageTopLayout;
            // Without a platform native ad object, or when config disables the image-top layout,
            // the ad scores as the item it refers to plus 100. Every dp of height below 290 costs
            // 50, so 250 dp costs 2000.
            if (item.getFacebookNativeAd() == null || scrapFacebookTop) {
                // Score the ad by the item it refers to
                score = scoreItem(windowWidth, windowHeight, area, section, item.getRefersTo(), areasOrientedToPortrait, logBuilder) + 100;
                if (saneHeightDp < 290) {
                    score += (saneHeightDp - 290) * 50;
                }
            } else {
                // Fixed bounds for the image-top native ad layout.
                SizeBounds bounds = new SizeBounds();
                bounds.minWidth = 300;
                bounds.minHeight = 180;
                bounds.maxWidth = 450;
                bounds.maxHeight = 280;
                Image refImage = item.getRefersTo().getAvailableImage();
                if (refImage != null && refImage.getOriginal_width() > 0) {
                    // The height bounds follow the referenced image's aspect ratio at the area
                    // width, plus 100–300 dp for the text. An image with zero width keeps the
                    // fixed bounds.
                    bounds.minHeight = ((refImage.getOriginal_height() * saneWidthDp) / refImage.getOriginal_width()) + 100;
                    bounds.maxHeight = ((refImage.getOriginal_height() * saneWidthDp) / refImage.getOriginal_width()) + 300;
                }
                score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
            }
        } else if (item.isRateMe()) {
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 360;
            bounds.minHeight = 310;
            bounds.maxWidth = 600;
            bounds.maxHeight = 380;
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        } else if (item.isVideoAd()) {
            // With a usable VAST media file, the height range follows the file's aspect at the
            // area width, plus 150 dp. A 1280×720 file at 400 dp gives 225–375. The widths are
            // clamped to the area, so narrow areas are not penalized on width.
            SizeBounds bounds = new SizeBounds();
            bounds.minWidth = 300;
            bounds.maxWidth = 450;
            bounds.minHeight = 450;
            bounds.maxHeight = 600;
            if (item.getVAST() != null) {
                MediaFile file = AdUtil.selectMediaFile(AdUtil.getMediaFiles(item.getVAST()));
                if (file != null) {
                    bounds.minWidth = Math.min(saneWidthDp, 300);
                    bounds.maxWidth = Math.min(saneWidthDp, 450);
                    bounds.minHeight = (file.getHeight() * saneWidthDp) / file.getWidth();
                    bounds.maxHeight = ((file.getHeight() * saneWidthDp) / file.getWidth()) + 150;
                }
            }
            score += scoreSizeFit(saneWidthDp, saneHeightDp, bounds, item.getType());
        } else {
            // Item types not handled above lose 10000.
            score -= 10000;
        }
        return score;
    }

    /**
     * Both values are areas in dp²: lines × text size × width, scaled by scaledDensity/density.
     * Lines are the text length over width/size/0.8 characters per line, rounded up, with at least
     * 1. The first value uses the medium text size and the second the given size. At 300 dp and
     * size 15 there are 25 characters per line, so 60 characters make 3 lines and 13500.
     */
    private static Pair<Integer, Integer> measureText(CharSequence sequence, int width, int textSizeResId) {
        Resources res = FlipboardManager.getInstance().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        int textSize = (int) (((float) res.getDimensionPixelSize(textSizeResId)) / density);
        int mediumTextSize = (int) (((float) res.getDimensionPixelSize(R.dimen.text_size_medium)) / density);
        return new Pair<>(Integer.valueOf((int) (((float) (mediumTextSize * (Math.max((int) Math.ceil(((double) (((float) sequence.length()) / ((float) ((int) ((((float) width) / ((float) mediumTextSize)) / 0.8f)))))), 1) * width)) * metrics.scaledDensity) / density)), Integer.valueOf((int) (((float) (textSize * (Math.max((int) Math.ceil(((double) (((float) sequence.length()) / ((float) ((int) ((((float) width) / ((float) textSize)) / 0.8f)))))), 1) * width)) * metrics.scaledDensity) / density)));
    }

    /**
     * Starts at 150. Each dp below a minimum costs 500 and each dp above a maximum costs 50, for
     * width and height separately. A width of 280 against a minimum of 300 gives -9850, and a
     * height of 650 against a maximum of 600 takes another 2500.
     */
    private static int scoreSizeFit(int actualWidth, int actualHeight, SizeBounds sizes, String base) {
        new StringBuilder().append(base).append("-base");
        int score = 150;
        if (actualWidth < sizes.minWidth) {
            score = 150 + ((actualWidth - sizes.minWidth) * 500);
        } else if (actualWidth > sizes.maxWidth) {
            score = 150 + ((sizes.maxWidth - actualWidth) * 50);
        }
        if (actualHeight < sizes.minHeight) {
            score += (actualHeight - sizes.minHeight) * 500;
        } else if (actualHeight > sizes.maxHeight) {
            score += (sizes.maxHeight - actualHeight) * 50;
        }
        return score;
    }

    /**
     * Returns true for an empty item list.
     */
    public final boolean allItemsOfType(String type) {
        for (FeedItem item : this.items) {
            if (!item.isType(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(this.template.getName());

        builder.append("franchise: ").append(this.franchise != null ? this.franchise.item.getId() : "none");

        int count = 0;
        for (FeedItem item : this.items) {
            count++;
            builder.append("\tItem ").append(count).append(": ");
            builder.append(item.getType());
            builder.append(", ").append(ItemTypeLabels.labelFor(item));
            builder.append(", ").append(item.getId());
        }
        return builder.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Only ids are written, not the items. Null items and items without a type are skipped,
        // but the array keeps the full list length.
        Bundle parts = new Bundle();
        parts.putString("template", this.template.getName());
        String[] itemIds = new String[this.items.size()];
        int idx = 0;
        for (FeedItem item : this.items) {
            if (!(item == null || item.getType() == null)) {
                itemIds[idx] = item.getId();
                idx++;
                // The string form of a pagebox item is stored so that the Parcel constructor can
                // parse it when the id is not in the section. Only the last pagebox item is kept.
                if (item.isPagebox()) {
                    parts.putString("pageboxItem", item.toString());
                }
            }
        }
        parts.putStringArray("itemIds", itemIds);
        parts.putInt("score", this.score);
        // Without a section no id is written, and the reader then restores no items.
        if (this.section != null) {
            parts.putString("sectionId", this.section.tocSection.getRemoteid());
        }
        if (this.pagebox != null) {
            parts.putString("pagebox", this.pagebox.toString());
        }
        // The franchise is stored as its item and section ids plus display fields, and is restored
        // only if that item can be found again.
        if (!(this.franchise == null)) {
            FeedItemState state = this.franchise;
            Bundle meta = new Bundle();
            meta.putString("franchiseGroupItemId", state.item.getId());
            meta.putString("franchiseGroupItemSectionId", state.item.getSectionID());
            meta.putString("title", state.sectionTitle);
            meta.putString("footerTitle", state.footerTitle);
            meta.putString("remoteid", state.sectionRemoteId);
            meta.putInt("pageInFranchise", state.pageIndex);
            meta.putInt("totalPagesInFranchise", state.pageCount);
            parts.putBundle("franchiseMeta", meta);
        }
        // Read back with PageType.valueOf, so renaming a constant breaks parcels written earlier.
        parts.putString("pageType", this.pageType.name());
        out.writeBundle(parts);
    }

    final void setFranchise(FeedItemState state) {
        this.franchise = state;
    }

    /**
     * Reflects whether the pagebox actually took an area, not just whether a pagebox was supplied.
     */
    public final boolean hasPagebox() {
        return this.pageboxPlaced;
    }

    /**
     * Size ranges in dp, checked by scoreSizeFit.
     */
    static final class SizeBounds {
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
    }

    /**
     * The constructors here set REGULAR or AD themselves; the other types come in through the
     * PageType constructor.
     */
    public enum PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }
}
