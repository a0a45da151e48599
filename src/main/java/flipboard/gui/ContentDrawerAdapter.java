/*
 * Adapts a flat list of content-drawer items into list rows for an Android list view, with one row
 * layout per kind of item. getItemViewType maps each item's type code to one of ten recycle slots,
 * and getView uses the same rules to choose a layout and a holder class, so a recycled row's tag
 * can be cast safely. Brick sections are scaled to the list width and split into one, two or three
 * image tiles, while plain rows show icon, follow button, verified badge and unread count. The
 * item list is replaced or extended only on the main thread, where showLoading and hideLoading add
 * and remove a temporary loading row at the end of the list.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.section.item.CarouselView2;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.List;

public final class ContentDrawerAdapter extends BaseAdapter {
    /**
     * Shared logger that getView uses to trace icons, guide-switcher recycling and dual-brick
     * padding.
     */
    public static FlipLog log = FlipLog.getLogger("contentdrawer");
    /**
     * Package name of the running app, cached once so getView can look up bundled drawables by
     * name through getIdentifier.
     */
    protected final String packageName;
    /**
     * Last carousel row bound by getView; setItems clears it because every row is rebound after a
     * new list arrives.
     */
    public CarouselView2 carouselView;
    /**
     * When true, setItems keeps only folders that have a remote id; addItem and showLoading add
     * their items without this filter.
     */
    public boolean foldersOnly;
    protected FlipboardActivity activity;
    protected LayoutInflater inflater;
    /**
     * Backing list for every row; only this final class assigns it, once in the constructor, so
     * later replacements clear and refill the same list object.
     */
    protected List<ContentDrawerListItem> items;
    /**
     * Non-null only while the loading row is in items; isEnabled compares rows against it by
     * identity to keep that row from being tapped.
     */
    protected ContentDrawerListItem loadingItem;
    /**
     * Opens the content-guide settings screen for a result with request code 3 and plays the
     * slide-in animation; the same instance is attached to the switcher header text, its arrow and
     * the guide-switcher row.
     */
    View.OnClickListener guideSwitcherClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ContentDrawerAdapter.this.activity.startActivityForResult(Navigator.createSettingsIntent(ContentDrawerAdapter.this.activity, 0, "pref_international_content_guides"), 3);
            ContentDrawerAdapter.this.activity.overridePendingTransition(R.anim.slide_in_from_end, R.anim.stack_push);
        }
    };

    /**
     * Caches the child views of the brick layout: the first, second and third tiles each have a
     * title, author, image and gradient overlay, plus the optional subhead and its divider.
     */
    static final class BrickHolder {
        FLMediaView firstImage;
        FLMediaView secondImage;
        FLMediaView thirdImage;
        LinearLayout imageContainer;
        RelativeLayout secondTile;
        RelativeLayout thirdTile;
        View subheadDivider;
        FLStaticTextView secondTitle;
        FLStaticTextView thirdTitle;
        FLStaticTextView firstAuthor;
        FLStaticTextView secondAuthor;
        FLStaticTextView thirdAuthor;
        FLStaticTextView subhead;
        View firstGradient;
        View secondGradient;
        View thirdGradient;
        FLStaticTextView firstTitle;

        BrickHolder() {
        }
    }

    /**
     * Caches the title of the plain category header row (item type 1).
     */
    static final class HeaderHolder {
        FLTextView2 title;

        HeaderHolder() {
        }
    }

    /**
     * Shared by three layouts (account row, guide-switcher row and default row), each of which
     * fills only the fields it has, so the unused fields stay null for that layout.
     */
    static final class RowHolder {
        FollowButton followButton;
        FLMediaView icon;
        FLTextView2 topText;
        FLTextView2 bottomText;
        FLTextView2 topTextSuffix;
        FLTextView2 unreadCount;
        FLMediaView verifiedImage;
        ViewGroup root;
        View rowLayout;

        RowHolder() {
        }
    }

    /**
     * Caches the title of a non-top search-result header; it uses the plain header layout but is
     * kept in view slot 7, apart from HeaderHolder in slot 2.
     */
    static final class SearchHeaderHolder {
        FLTextView2 title;

        SearchHeaderHolder() {
        }
    }

    /**
     * Caches the views of the header that carries a guide switcher; the switcher text and arrow
     * both open the guide settings.
     */
    static final class SwitcherHeaderHolder {
        FLTextView title;
        FLTextView switcherText;
        ImageView arrowDown;

        SwitcherHeaderHolder() {
        }
    }

    /**
     * Caches the service icon and title of the top search-result header.
     */
    static final class TopSearchHeaderHolder {
        FLMediaView icon;
        FLTextView2 title;

        TopSearchHeaderHolder() {
        }
    }

    public ContentDrawerAdapter(FlipboardActivity flipboardActivity) {
        this.activity = flipboardActivity;
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE, so this fetches the
        // activity's layout inflater.
        this.inflater = (LayoutInflater) flipboardActivity.getSystemService("layout_inflater");
        this.items = null;
        // The list starts empty, so getCount and getView are safe to call before setItems.
        this.items = new ArrayList();
        this.packageName = FlipboardManager.getInstance().getApp().getPackageName();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; getView, isEnabled and
     * getItemViewType check the bounds before calling it.
     */
    public final ContentDrawerListItem getDrawerItem(int position) {
        return this.items.get(position);
    }

    public final List<ContentDrawerListItem> getItems() {
        return this.items;
    }

    @Override
    public final Object getItem(int position) {
        return getDrawerItem(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, which is why hasStableIds reports false: ids shift
        // whenever items are inserted or removed.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final int getViewTypeCount() {
        // Must match the highest slot that getItemViewType returns plus one (slots 0 to 9); a
        // larger return value would break list-view recycling.
        return 10;
    }

    /**
     * Worked mapping: type 2 gives 1, 13 gives 8, 1 gives 2, 4 gives 3 only with a brick, 10 gives
     * 4, 11 gives 5, 12 gives 6 for a Top header and 7 otherwise, and 14 gives 9. Everything else,
     * including a brickless section, gives 0, which is the default row getView builds.
     */
    @Override
    public final int getItemViewType(int position) {
        // Out-of-range positions fall into slot 0 rather than throwing, matching getView's own
        // bounds check.
        if (position >= this.items.size() || this.items.isEmpty()) {
            return 0;
        }
        ContentDrawerListItem item = this.items.get(position);
        int itemType = item.getItemType();
        if (itemType == 2) {
            return 1;
        }
        if (itemType == 13) {
            return 8;
        }
        if (itemType == 1) {
            return 2;
        }
        if (itemType == 4) {
            // A section without a brick is drawn as a default row, so it must share slot 0 with
            // the default branch of getView.
            return ((ConfigSection) item).brick != null ? 3 : 0;
        } else if (itemType == 10) {
            return 4;
        } else {
            if (itemType == 11) {
                return 5;
            }
            if (itemType == 12) {
                return ((SearchResultHeader) item).type == SearchResultHeader.HeaderType.Top ? 6 : 7;
            } else if (itemType == 14) {
                return 9;
            } else {
                return 0;
            }
        }
    }

    @Override
    public final boolean isEnabled(int position) {
        // Positions past the end are reported as not tappable.
        if (position >= this.items.size() || this.items.isEmpty()) {
            return false;
        }
        ContentDrawerListItem item = getDrawerItem(position);
        if (item == this.loadingItem) {
            return false;
        }
        // Category headers (type 1) and search-result headers (type 12) are labels, not targets,
        // so they are disabled together with the loading row.
        if (item.getItemType() == 1) {
            return false;
        }
        return item.getItemType() != 12;
    }

    /**
     * Returns the localized byline filled with the section author's display name, or an empty
     * string unless showAuthor is set and the section, author and name are all present.
     */
    private String brickAuthorText(ConfigBrick configBrick) {
        return (configBrick.showAuthor && configBrick.section != null && configBrick.section.author != null && configBrick.section.author.authorDisplayName != null) ? Formatter.format(this.activity.getResources().getString(R.string.toc_magazine_byline), configBrick.section.author.authorDisplayName) : "";
    }

    /**
     * Returns the section's title when showTitle is set and the brick has a section, otherwise an
     * empty string; the title itself may still be null.
     */
    private static String brickTitleText(ConfigBrick configBrick) {
        return configBrick.showTitle ? configBrick.section != null ? configBrick.section.title : "" : "";
    }

    @Override
    public final View getView(final int position, View view, ViewGroup viewGroup) {
        // Out-of-range positions hand back the recycled view unchanged, which may be null.
        if (position >= this.items.size() || this.items.isEmpty()) {
            return view;
        }
        ContentDrawerListItem item = getDrawerItem(position);
        // Each branch below either reuses the recycled view and its tag holder or inflates a fresh
        // layout and stores a new holder as its tag; the casts depend on getItemViewType putting
        // only matching layouts in each recycle slot.
        if (item.getItemType() == 14) {
            CarouselView2 carousel;
            if (view != null) {
                carousel = (CarouselView2) view;
            } else {
                carousel = new CarouselView2(this.activity);
                view = carousel;
                // The carousel is built in code at full width and a fixed 200 dp height, for
                // example 600 px on a screen with density 3.
                carousel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(200.0f, this.activity)));
                if (FlipboardManager.getInstance().isPhone()) {
                    carousel.setPadding(0, this.activity.getResources().getDimensionPixelSize(R.dimen.item_space_mini), 0, 0);
                }
            }
            CarouselCard carouselCard = (CarouselCard) item;
            // Rebinding hands the carousel the card's current sections even when the view is
            // recycled.
            carousel.setCardSections(carouselCard.sections);
            this.carouselView = carousel;
        } else if (item.getItemType() == 11) {
            if (view == null) {
                // The loading row has no data to bind, so a recycled view is returned as is.
                view = this.inflater.inflate(R.layout.content_drawer_row_loading, viewGroup, false);
            }
        } else if (item.getItemType() == 13) {
            SwitcherHeaderHolder switcherHeaderHolder;
            if (view != null) {
                switcherHeaderHolder = (SwitcherHeaderHolder) view.getTag();
            } else {
                view = this.inflater.inflate(R.layout.content_drawer_row_header_with_guide_switcher, viewGroup, false);
                switcherHeaderHolder = new SwitcherHeaderHolder();
                switcherHeaderHolder.title = (FLTextView) view.findViewById(R.id.title);
                switcherHeaderHolder.switcherText = (FLTextView) view.findViewById(R.id.toptext);
                switcherHeaderHolder.arrowDown = (ImageView) view.findViewById(R.id.arrowDown);
                switcherHeaderHolder.switcherText.setOnClickListener(this.guideSwitcherClickListener);
                switcherHeaderHolder.arrowDown.setOnClickListener(this.guideSwitcherClickListener);
                view.setTag(switcherHeaderHolder);
            }
            ContentDrawerListItemHeaderWithGuideSwitcher contentDrawerListItemHeaderWithGuideSwitcher = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
            switcherHeaderHolder.title.setText(contentDrawerListItemHeaderWithGuideSwitcher.title);
            // The switcher text shows the title of the guide currently selected in the header
            // item.
            switcherHeaderHolder.switcherText.setText(contentDrawerListItemHeaderWithGuideSwitcher.guideSwitcherItem.getTitle());
        } else if (item.getItemType() == 1) {
            HeaderHolder headerHolder;
            if (view != null) {
                headerHolder = (HeaderHolder) view.getTag();
            } else {
                view = this.inflater.inflate(R.layout.content_drawer_row_header, viewGroup, false);
                headerHolder = new HeaderHolder();
                headerHolder.title = (FLTextView2) view.findViewById(R.id.title);
                view.setTag(headerHolder);
            }
            String category = ((ContentDrawerListItemHeader) item).category;
            // Visibility is reset first because a recycled favorites header may have been hidden
            // by the branch below.
            headerHolder.title.setVisibility(View.VISIBLE);
            // The category is compared case-insensitively with the localized favorites title; any
            // other category, or a null one, shows the item's own title.
            if (category == null || !category.equalsIgnoreCase(this.activity.getResources().getString(R.string.add_more_favorites_title))) {
                headerHolder.title.setText(((ContentDrawerListItemHeader) item).title);
            } else {
                // The favorites header shows the name of the signed-in Flipboard account
                User currentUser = FlipboardManager.getInstance().getCurrentUser();
                if (currentUser.hasAccountForService("flipboard")) {
                    Account accountForService = currentUser.getAccountForService("flipboard");
                    String name = accountForService.getName();
                    // An empty or null account name falls back to the account's screen name.
                    if (TextUtils.isEmpty(name)) {
                        name = accountForService.userService.getScreenname();
                    }
                    headerHolder.title.setText(name);
                } else {
                    // This header's title is hidden when there is no Flipboard account.
                    headerHolder.title.setVisibility(View.GONE);
                }
            }
        } else if (item.getItemType() == 2) {
            RowHolder rowHolder;
            if (view != null) {
                rowHolder = (RowHolder) view.getTag();
                // Clearing the recycled icon keeps the previous row's image from showing while the
                // new one loads.
                rowHolder.icon.reset();
            } else {
                view = this.inflater.inflate(R.layout.content_drawer_row_account, viewGroup, false);
                rowHolder = new RowHolder();
                view.setTag(rowHolder);
                rowHolder.icon = (FLMediaView) view.findViewById(R.id.listview_icon);
                rowHolder.topText = (FLTextView2) view.findViewById(R.id.toptext);
                rowHolder.bottomText = (FLTextView2) view.findViewById(R.id.bottomtext);
                rowHolder.root = (ViewGroup) view.findViewById(R.id.content_drawer_row_root);
            }
            FLMediaView iconView = rowHolder.icon;
            ScreenUtil.setVisibility(iconView, View.VISIBLE);
            log.debug("o.getIcon %s", item.getIcon());
            ImageManager.createBuilder(this.inflater.getContext()).load(item.getIcon()).loadIntoMediaView(iconView);
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            // Icon size is set on every bind so a recycled view always gets the account-row size.
            layoutParams.width = this.activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);
            layoutParams.height = this.activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_flaccount_icon_size);
            rowHolder.topText.setText(item.getName());
            rowHolder.bottomText.setText(item.getDescription());
        } else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {
            BrickHolder brickHolder;
            if (view != null) {
                brickHolder = (BrickHolder) view.getTag();
            } else {
                view = this.inflater.inflate(R.layout.content_drawer_row_bricks, viewGroup, false);
                brickHolder = new BrickHolder();
                view.setTag(brickHolder);
                Context context = this.inflater.getContext();
                brickHolder.firstTitle = (FLStaticTextView) view.findViewById(R.id.firstSectionTile).findViewById(R.id.brickTitle);
                brickHolder.secondTitle = (FLStaticTextView) view.findViewById(R.id.secondSectionTile).findViewById(R.id.brickTitle);
                brickHolder.thirdTitle = (FLStaticTextView) view.findViewById(R.id.thirdSectionTile).findViewById(R.id.brickTitle);
                brickHolder.firstAuthor = (FLStaticTextView) view.findViewById(R.id.firstSectionTile).findViewById(R.id.brickAuthor);
                brickHolder.secondAuthor = (FLStaticTextView) view.findViewById(R.id.secondSectionTile).findViewById(R.id.brickAuthor);
                brickHolder.thirdAuthor = (FLStaticTextView) view.findViewById(R.id.thirdSectionTile).findViewById(R.id.brickAuthor);
                brickHolder.firstImage = (FLMediaView) view.findViewById(R.id.firstSectionTile).findViewById(R.id.brickImage);
                // Each tile image gets its own foreground selector drawable; separate instances
                // keep their pressed states apart.
                brickHolder.firstImage.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                brickHolder.secondImage = (FLMediaView) view.findViewById(R.id.secondSectionTile).findViewById(R.id.brickImage);
                brickHolder.secondImage.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                brickHolder.thirdImage = (FLMediaView) view.findViewById(R.id.thirdSectionTile).findViewById(R.id.brickImage);
                brickHolder.thirdImage.setForeground(ContextCompat.getDrawable(context, R.drawable.rich_item_white_selector));
                brickHolder.imageContainer = (LinearLayout) view.findViewById(R.id.brickImageContainer);
                brickHolder.thirdTile = (RelativeLayout) view.findViewById(R.id.thirdSectionTile);
                brickHolder.secondTile = (RelativeLayout) view.findViewById(R.id.secondSectionTile);
                brickHolder.subheadDivider = view.findViewById(R.id.subhead_divider);
                brickHolder.subhead = (FLStaticTextView) view.findViewById(R.id.subhead);
                brickHolder.firstGradient = view.findViewById(R.id.firstSectionTile).findViewById(R.id.brick_gradient);
                brickHolder.secondGradient = view.findViewById(R.id.secondSectionTile).findViewById(R.id.brick_gradient);
                brickHolder.thirdGradient = view.findViewById(R.id.thirdSectionTile).findViewById(R.id.brick_gradient);
            }
            ConfigSection configSection = (ConfigSection) item;
            // The subhead and its divider are shown or hidden together, depending on whether there
            // is subhead text.
            if (!TextUtils.isEmpty(configSection.subhead)) {
                brickHolder.subhead.setText(configSection.subhead);
                brickHolder.subhead.setVisibility(View.VISIBLE);
                brickHolder.subheadDivider.setVisibility(View.VISIBLE);
            } else {
                brickHolder.subheadDivider.setVisibility(View.GONE);
                brickHolder.subhead.setVisibility(View.GONE);
            }
            FLMediaView firstImage = brickHolder.firstImage;
            // Resetting before loading keeps a recycled tile from briefly showing the previous
            // brick's image.
            firstImage.reset();
            ImageManager.createBuilder(this.activity).load(configSection.brick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).loadIntoMediaView(firstImage);
            brickHolder.firstAuthor.setText((configSection.brick != null && !configSection.brick.showAuthor) || configSection.author == null || configSection.author.authorDisplayName == null ? "" : Formatter.format(this.activity.getResources().getString(R.string.toc_magazine_byline), configSection.author.authorDisplayName));
            brickHolder.firstTitle.setText((configSection.brick == null || configSection.brick.showTitle) ? configSection.title : "");
            // The gradient behind the overlay text is only drawn when the brick shows an author or
            // a title.
            ScreenUtil.setVisibility(brickHolder.firstGradient, (configSection.brick.showAuthor || configSection.brick.showTitle) ? View.VISIBLE : View.GONE);
            // Scale the brick image to the list width, keeping the brick's aspect ratio
            if (viewGroup.getWidth() > 0 && configSection.brick.width > 0) {
                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) brickHolder.firstImage.getLayoutParams();
                // Example: parent 1080 px wide and container padding 40 + 40 leaves 1000 px; a 500
                // x 300 brick gets scale 2.0 and becomes 1000 x 600. The scaled width always
                // equals the available width.
                float availableWidth = viewGroup.getWidth() - (brickHolder.imageContainer.getPaddingLeft() + brickHolder.imageContainer.getPaddingRight());
                float brickWidth = configSection.brick.width;
                float brickHeight = configSection.brick.height;
                float scale = availableWidth / brickWidth;
                float scaledWidth = scale * brickWidth;
                float scaledHeight = scale * brickHeight;
                // Freshly inflated views normally have layout params, but new ones are created if
                // they are missing.
                if (imageLayoutParams == null) {
                    imageLayoutParams = new RelativeLayout.LayoutParams(Math.round(scaledWidth), Math.round(scaledHeight));
                } else {
                    imageLayoutParams.width = Math.round(scaledWidth);
                    imageLayoutParams.height = Math.round(scaledHeight);
                }
                brickHolder.firstImage.setLayoutParams(imageLayoutParams);
                // The first image is tagged with the section item itself, while the second and
                // third images get their own brick sections as tags.
                brickHolder.firstImage.setTag(item);
            }
            if (configSection.brick.isDualBrick()) {
                DualBrick dualBrick = (DualBrick) configSection.brick;
                if (dualBrick.childBrick != null) {
                    ConfigBrick configBrick = dualBrick.childBrick;
                    // Dual bricks halve the size set above, so 1000 x 600 becomes two 500 x 300
                    // tiles. When no positive pixel size was set, for example MATCH_PARENT (-1),
                    // the sizes are left unchanged.
                    int imageWidth = brickHolder.firstImage.getLayoutParams().width;
                    int imageHeight = brickHolder.firstImage.getLayoutParams().height;
                    if (imageWidth > 0 && imageHeight > 0) {
                        brickHolder.firstImage.getLayoutParams().width = imageWidth / 2;
                        brickHolder.firstImage.getLayoutParams().height = imageHeight / 2;
                        log.debug("dual brick padding %s", Integer.valueOf(brickHolder.secondImage.getPaddingLeft()));
                        brickHolder.secondImage.getLayoutParams().width = imageWidth / 2;
                        brickHolder.secondImage.getLayoutParams().height = imageHeight / 2;
                    }
                    FLMediaView secondImage = brickHolder.secondImage;
                    secondImage.reset();
                    ImageManager.createBuilder(this.activity).load(configBrick.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).loadIntoMediaView(secondImage);
                    // A dual brick uses exactly two tiles; the third is removed from the layout
                    // with GONE.
                    ScreenUtil.setVisibility(brickHolder.secondTile, View.VISIBLE);
                    ScreenUtil.setVisibility(brickHolder.thirdTile, View.GONE);
                    brickHolder.secondAuthor.setText(brickAuthorText(configBrick));
                    brickHolder.secondTitle.setText(brickTitleText(configBrick));
                    ScreenUtil.setVisibility(brickHolder.secondGradient, (configBrick.showAuthor || configBrick.showTitle) ? View.VISIBLE : View.GONE);
                    // The second image is tagged with the child brick's section, not the parent
                    // section.
                    brickHolder.secondImage.setTag(configBrick.section);
                } else {
                    // A dual brick without a child is drawn with the first tile only.
                    ScreenUtil.setVisibility(brickHolder.secondTile, View.GONE);
                    ScreenUtil.setVisibility(brickHolder.thirdTile, View.GONE);
                }
            } else if (configSection.brick.isTripleBrick()) {
                view.setOnClickListener(null);
                int imageWidth = brickHolder.firstImage.getLayoutParams().width;
                int imageHeight = brickHolder.firstImage.getLayoutParams().height;
                if (imageWidth > 0 && imageHeight > 0) {
                    brickHolder.firstImage.getLayoutParams().width = imageWidth / 3;
                    // Each column is a third of the scaled size, with the height reduced by the
                    // header_title_minimum dimension. Example: 1000 x 600 gives 333 x (200 minus
                    // that dimension), and the second and third images copy the same size.
                    brickHolder.firstImage.getLayoutParams().height = (imageHeight / 3) - this.activity.getResources().getDimensionPixelSize(R.dimen.header_title_minimum);
                    brickHolder.thirdImage.getLayoutParams().width = brickHolder.secondImage.getLayoutParams().width = brickHolder.firstImage.getLayoutParams().width;
                    brickHolder.thirdImage.getLayoutParams().height = brickHolder.secondImage.getLayoutParams().height = brickHolder.firstImage.getLayoutParams().height;
                }
                TripleBrick tripleBrick = (TripleBrick) configSection.brick;
                // Cases: with both columns, all three tiles are shown. With only the second
                // column, the third tile is INVISIBLE. With no second column, both extra tiles are
                // INVISIBLE, even when a third column exists. INVISIBLE keeps the tiles' space in
                // the layout, unlike the GONE used for dual bricks.
                if (tripleBrick.secondColumn == null || tripleBrick.thirdColumn == null) {
                    if (tripleBrick.secondColumn != null) {
                        FLMediaView secondImage = brickHolder.secondImage;
                        secondImage.reset();
                        ImageManager.createBuilder(this.activity).load(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).loadIntoMediaView(secondImage);
                        ScreenUtil.setVisibility(brickHolder.secondImage, View.VISIBLE);
                        ScreenUtil.setVisibility(brickHolder.thirdImage, View.INVISIBLE);
                        ScreenUtil.setVisibility(brickHolder.secondTile, View.VISIBLE);
                        ScreenUtil.setVisibility(brickHolder.thirdTile, View.INVISIBLE);
                        brickHolder.secondAuthor.setText(brickAuthorText(tripleBrick.secondColumn));
                        brickHolder.secondTitle.setText(brickTitleText(tripleBrick.secondColumn));
                        ScreenUtil.setVisibility(brickHolder.secondGradient, (tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle) ? View.VISIBLE : View.GONE);
                        brickHolder.secondImage.setTag(tripleBrick.secondColumn.section);
                    } else {
                        // The images are cleared as well as hidden so a recycled row shows no
                        // leftover pictures if it becomes visible later.
                        brickHolder.secondImage.reset();
                        brickHolder.thirdImage.reset();
                        ScreenUtil.setVisibility(brickHolder.secondImage, View.INVISIBLE);
                        ScreenUtil.setVisibility(brickHolder.thirdImage, View.INVISIBLE);
                        ScreenUtil.setVisibility(brickHolder.secondTile, View.INVISIBLE);
                        ScreenUtil.setVisibility(brickHolder.thirdTile, View.INVISIBLE);
                    }
                } else {
                    FLMediaView secondImage = brickHolder.secondImage;
                    secondImage.reset();
                    ImageManager.createBuilder(this.activity).load(tripleBrick.secondColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).loadIntoMediaView(secondImage);
                    FLMediaView thirdImage = brickHolder.thirdImage;
                    thirdImage.reset();
                    ImageManager.createBuilder(this.activity).load(tripleBrick.thirdColumn.getImageURL()).centerCrop().placeholder(R.drawable.light_gray_box).loadIntoMediaView(thirdImage);
                    ScreenUtil.setVisibility(brickHolder.secondImage, View.VISIBLE);
                    ScreenUtil.setVisibility(brickHolder.thirdImage, View.VISIBLE);
                    ScreenUtil.setVisibility(brickHolder.secondTile, View.VISIBLE);
                    ScreenUtil.setVisibility(brickHolder.thirdTile, View.VISIBLE);
                    brickHolder.secondAuthor.setText(brickAuthorText(tripleBrick.secondColumn));
                    brickHolder.secondTitle.setText(brickTitleText(tripleBrick.secondColumn));
                    brickHolder.thirdAuthor.setText(brickAuthorText(tripleBrick.thirdColumn));
                    brickHolder.thirdTitle.setText(brickTitleText(tripleBrick.thirdColumn));
                    ScreenUtil.setVisibility(brickHolder.secondGradient, (tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle) ? View.VISIBLE : View.GONE);
                    ScreenUtil.setVisibility(brickHolder.thirdGradient, (tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle) ? View.VISIBLE : View.GONE);
                    brickHolder.secondImage.setTag(tripleBrick.secondColumn.section);
                    brickHolder.thirdImage.setTag(tripleBrick.thirdColumn.section);
                }
            } else {
                // A single brick shows only the first, full-width tile.
                ScreenUtil.setVisibility(brickHolder.secondTile, View.GONE);
                ScreenUtil.setVisibility(brickHolder.thirdTile, View.GONE);
            }
        } else if (item.getItemType() == 10) {
            log.debug("item type guideswitch convertview %s - %s", view, view != null ? view.getTag() : null);
            RowHolder rowHolder;
            // A recycled row whose root was never laid out is inflated again
            if (view != null && ((RowHolder) view.getTag()).root.getWidth() > 0) {
                rowHolder = (RowHolder) view.getTag();
            } else {
                // The fresh holder fills only the text and root fields; this layout has no icon,
                // so icon stays null.
                view = this.inflater.inflate(R.layout.content_drawer_row_guideswitcher, viewGroup, false);
                RowHolder newRowHolder = new RowHolder();
                view.setTag(newRowHolder);
                newRowHolder.topText = (FLTextView2) view.findViewById(R.id.toptext);
                newRowHolder.bottomText = (FLTextView2) view.findViewById(R.id.bottomtext);
                newRowHolder.root = (ViewGroup) view.findViewById(R.id.root_container);
                rowHolder = newRowHolder;
            }
            rowHolder.topText.setText(item.getTitle());
            rowHolder.bottomText.setText(item.getDescription());
            // The whole row opens the guide settings through the shared listener.
            rowHolder.root.setOnClickListener(this.guideSwitcherClickListener);
            log.debug("parent %s and root %s", Integer.valueOf(viewGroup.getWidth()), Integer.valueOf(rowHolder.root.getWidth()));
            // When the list has a width but the root has not been laid out, the root gets
            // full-width, wrap-content params and a new layout pass is requested.
            if (viewGroup.getWidth() > 0 && rowHolder.root.getWidth() == 0) {
                rowHolder.root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                rowHolder.root.requestLayout();
            }
        } else if (item.getItemType() == 12) {
            SearchResultHeader searchResultHeader = (SearchResultHeader) item;
            // A Top header shows its service's icon next to the title; other headers show only a
            // text title.
            if (searchResultHeader.type == SearchResultHeader.HeaderType.Top) {
                TopSearchHeaderHolder topSearchHeaderHolder;
                if (view != null) {
                    topSearchHeaderHolder = (TopSearchHeaderHolder) view.getTag();
                } else {
                    view = this.inflater.inflate(R.layout.content_drawer_row_search_header, viewGroup, false);
                    topSearchHeaderHolder = new TopSearchHeaderHolder();
                    topSearchHeaderHolder.icon = (FLMediaView) view.findViewById(R.id.icon);
                    topSearchHeaderHolder.title = (FLTextView2) view.findViewById(R.id.title);
                    view.setTag(topSearchHeaderHolder);
                }
                topSearchHeaderHolder.title.setText(searchResultHeader.title);
                // The icon is hidden when no config service is found for the header's service, or
                // when that service has no icon.
                ConfigService configService = FlipboardManager.getInstance().getConfigService(searchResultHeader.service);
                if (configService == null || configService.getIcon() == null) {
                    topSearchHeaderHolder.icon.setVisibility(View.GONE);
                } else {
                    ImageManager.createBuilder(this.inflater.getContext()).load(configService.getIcon()).loadIntoMediaView(topSearchHeaderHolder.icon);
                    topSearchHeaderHolder.icon.setVisibility(View.VISIBLE);
                }
            } else {
                SearchHeaderHolder searchHeaderHolder;
                if (view != null) {
                    searchHeaderHolder = (SearchHeaderHolder) view.getTag();
                } else {
                    view = this.inflater.inflate(R.layout.content_drawer_row_header, viewGroup, false);
                    searchHeaderHolder = new SearchHeaderHolder();
                    searchHeaderHolder.title = (FLTextView2) view.findViewById(R.id.title);
                    view.setTag(searchHeaderHolder);
                }
                String title = searchResultHeader.title;
                // A title that starts with the category list has that prefix removed. Example:
                // "Sports Teams" with categoryList "Sports" becomes "Teams" after trim.
                if (title.startsWith(searchResultHeader.categoryList)) {
                    title = title.substring(searchResultHeader.categoryList.length()).trim();
                }
                searchHeaderHolder.title.setText(title);
            }
        } else {
            RowHolder rowHolder;
            if (view != null) {
                rowHolder = (RowHolder) view.getTag();
                // Clears the recycled icon before it is rebound below.
                rowHolder.icon.reset();
            } else {
                view = this.inflater.inflate(R.layout.content_drawer_row_default, viewGroup, false);
                rowHolder = new RowHolder();
                view.setTag(rowHolder);
                rowHolder.topText = (FLTextView2) view.findViewById(R.id.toptext);
                rowHolder.topTextSuffix = (FLTextView2) view.findViewById(R.id.toptext_suffix);
                rowHolder.bottomText = (FLTextView2) view.findViewById(R.id.bottomtext);
                rowHolder.verifiedImage = (FLMediaView) view.findViewById(R.id.verified_image);
                rowHolder.icon = (FLMediaView) view.findViewById(R.id.listview_icon);
                rowHolder.unreadCount = (FLTextView2) view.findViewById(R.id.unreadCount);
                rowHolder.followButton = (FollowButton) view.findViewById(R.id.follow_button);
                rowHolder.rowLayout = view.findViewById(R.id.content_drawer_row_default_layout);
                rowHolder.root = (ViewGroup) view.findViewById(R.id.content_drawer_row_root);
            }
            // The row's click listener and clickable flag are cleared on every bind because a
            // recycled row may carry a listener from an earlier section; only phone section rows
            // get a listener again.
            rowHolder.rowLayout.setOnClickListener(null);
            rowHolder.rowLayout.setClickable(false);
            if (item instanceof ConfigSection) {
                if (FlipboardManager.getInstance().isPhone()) {
                    // String.valueOf turns a null remoteid into the text "null", never into null.
                    // So the remoteId != null check always passes, and a section is always created.
                    String remoteId = String.valueOf(((ConfigSection) item).remoteid);
                    // Looks up the signed-in user's own section by remote id, so the follow button
                    // reflects the user's current follow state.
                    Section findSection = FlipboardManager.getInstance().getCurrentUser().findSection(remoteId);
                    if (findSection == null && remoteId != null) {
                        findSection = new Section(remoteId, null, item.getTitle(), null, null, false);
                    }
                    if (findSection != null) {
                        rowHolder.followButton.setVisibility(View.VISIBLE);
                        // The follow button is bound to the found or newly built section, and a
                        // tap on the row opens that same section.
                        rowHolder.followButton.setSection(findSection);
                        final Section section = findSection;
                        rowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View clickedView) {
                                // "simple_content_guide" is passed to Navigator as the label for
                                // where the section was opened from.
                                Navigator.openSection(ContentDrawerAdapter.this.activity, section, "simple_content_guide");
                            }
                        });
                    } else {
                        rowHolder.followButton.setVisibility(View.GONE);
                    }
                } else {
                    // The follow button appears only on phones and only for section items; every
                    // other row hides it.
                    rowHolder.followButton.setVisibility(View.GONE);
                }
            } else {
                rowHolder.followButton.setVisibility(View.GONE);
            }
            FLTextView2 topText = rowHolder.topText;
            FLTextView2 bottomText = rowHolder.bottomText;
            FLMediaView iconView = rowHolder.icon;
            if (topText != null) {
                topText.setText(item.getName());
                // Disabled items are drawn in the subtitle grey instead of the title color.
                topText.setTextColor(ContextCompat.getColor(this.activity, item.isDisabled() ? R.color.content_drawer_subtitle_grey : R.color.content_drawer_title));
            }
            if (bottomText != null) {
                // An empty or missing description removes the bottom line from the layout.
                if (item.getDescription() == null || item.getDescription().isEmpty()) {
                    FlipboardUtils.setViewFlag(bottomText, View.GONE);
                } else {
                    FlipboardUtils.setViewFlag(bottomText, View.VISIBLE);
                    bottomText.setText(item.getDescription());
                }
            }
            if (iconView != null && item.getIcon() != null) {
                ScreenUtil.setVisibility(iconView, View.VISIBLE);
                // The icon is either a bundled drawable, a remote image or the icon of the section's service
                int identifier = this.activity.getResources().getIdentifier(item.getIcon(), "drawable", this.packageName);
                if (identifier != 0) {
                    iconView.setBitmap(identifier);
                } else {
                    String icon = item.getIcon();
                    if (icon != null) {
                        // Icons that start with "http" are loaded from the network, and profile
                        // feeds get the extra transform. Any other string that is not a bundled
                        // drawable hides the icon.
                        if (icon.startsWith("http")) {
                            ImageManager.ImageRequestBuilder requestBuilder = ImageManager.createBuilder(this.inflater.getContext());
                            if ((item instanceof ConfigSection) && "profile".equals(((ConfigSection) item).feedType)) {
                                requestBuilder.transform();
                            }
                            requestBuilder.load(icon).loadIntoMediaView(iconView);
                        } else {
                            iconView.reset();
                            iconView.setVisibility(View.GONE);
                        }
                    } else if (item instanceof ConfigSection) {
                        if (((ConfigSection) item).remoteid != null) {
                            ConfigService sectionService = FlipboardManager.getInstance().getConfigService(String.valueOf(((ConfigSection) item).remoteid));
                            if (sectionService != null) {
                                ImageManager.ImageRequestBuilder requestBuilder = ImageManager.createBuilder(this.inflater.getContext());
                                if ("profile".equals(((ConfigSection) item).feedType)) {
                                    requestBuilder.transform();
                                }
                                requestBuilder.load(sectionService.getIcon()).loadIntoMediaView(iconView);
                            }
                        } else {
                            iconView.reset();
                            iconView.setVisibility(View.GONE);
                        }
                    }
                }
                ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
                // The icon is forced to the standard row icon size on every bind, whatever image
                // source was used.
                iconLayoutParams.width = this.activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                iconLayoutParams.height = this.activity.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
            } else {
                // Rows without an icon remove the icon view from the layout.
                ScreenUtil.setVisibility(iconView, View.GONE);
            }
            FLTextView2 topTextSuffix = rowHolder.topTextSuffix;
            if (topTextSuffix != null) {
                String titleSuffix = item.getTitleSuffix();
                if (titleSuffix != null) {
                    topTextSuffix.setText(titleSuffix);
                } else {
                    // The suffix is cleared explicitly so a recycled row does not keep the
                    // previous item's suffix.
                    topTextSuffix.setText(null);
                }
            }
            // String.valueOf turns a null service into the text "null" before the lookup.
            ConfigService itemService = FlipboardManager.getInstance().getConfigService(String.valueOf(item.getService()));
            FLMediaView verifiedImage = rowHolder.verifiedImage;
            if (verifiedImage != null) {
                // The verified badge is shown only when the item is verified and has a service; it
                // loads that service's verified image or its default.
                if (!item.isVerified() || item.getService() == null) {
                    ScreenUtil.setVisibility(verifiedImage, View.GONE);
                } else {
                    ImageManager.createBuilder(this.inflater.getContext()).load(itemService.getVerifiedImageURLOrDefault()).loadIntoMediaView(verifiedImage);
                    ScreenUtil.setVisibility(verifiedImage, View.VISIBLE);
                }
            }
            FLTextView2 unreadCount = rowHolder.unreadCount;
            if (itemService.supportsUnreadCounts) {
                if (item.getUnreadCount() > 0) {
                    // Counts are capped for display: 999 shows as "999", while 1000 or more shows
                    // as "999+". Zero or less hides the badge.
                    unreadCount.setText(item.getUnreadCount() >= 1000 ? "999+" : Integer.toString(item.getUnreadCount()));
                    FlipboardUtils.setViewFlag(unreadCount, View.VISIBLE);
                } else {
                    FlipboardUtils.setViewFlag(unreadCount, View.GONE);
                }
            } else {
                FlipboardUtils.setViewFlag(unreadCount, View.GONE);
            }
            // Checked last so it overrides any icon visibility set above.
            if (item.hideImageURL()) {
                ScreenUtil.setVisibility(iconView, View.GONE);
            }
        }
        // Applied to every row type, and set in both directions, because recycled views may still
        // be invisible from an earlier item.
        if (item.isInvisible()) {
            ScreenUtil.setVisibility(view, View.INVISIBLE);
        } else {
            ScreenUtil.setVisibility(view, View.VISIBLE);
        }
        return view;
    }

    /**
     * Adds a single loading row at the end of the list; further calls do nothing while one is
     * already present.
     */
    public final void showLoading() {
        checkUiThread();
        if (this.loadingItem == null) {
            this.loadingItem = new SectionListItem();
            this.loadingItem.setTitle(this.activity.getString(R.string.loading));
            this.items.add(this.loadingItem);
            notifyDataSetChanged();
        }
    }

    public final void hideLoading() {
        checkUiThread();
        if (this.loadingItem != null) {
            // Removes the loading row, and clearing the field lets a later showLoading add a new
            // one.
            this.items.remove(this.loadingItem);
            this.loadingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without the foldersOnly filter used by setItems.
     */
    public final void addItem(ContentDrawerListItem item) {
        checkUiThread();
        this.items.add(item);
        notifyDataSetChanged();
    }

    private static void checkUiThread() {
        // Compares the current thread with the main looper's thread and throws for any other
        // thread, because list changes and notifyDataSetChanged must happen on the UI thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    public final void setItems(List<ContentDrawerListItem> list) {
        checkUiThread();
        // A null list is logged and ignored, so the current rows stay in place.
        if (list == null) {
            FlipLog.MAIN.warn("Tried to setItems to a null list in content drawer, ignoring");
        } else {
            // Keep only folders that have a remote id
            if (this.foldersOnly) {
                // The filter builds a new list from a copy, so the caller's list is never
                // modified.
                ArrayList<ContentDrawerListItem> allItems = new ArrayList<>(list);
                list = new ArrayList<>();
                for (ContentDrawerListItem item : allItems) {
                    if (item instanceof ConfigFolder && ((ConfigFolder) item).remoteid != null) {
                        list.add(item);
                    }
                }
            }
            // The backing list is cleared and refilled instead of replaced, so a list earlier
            // returned by getItems stays the live list.
            this.items.clear();
            this.items.addAll(list);
            this.carouselView = null;
            notifyDataSetChanged();
        }
    }
}
