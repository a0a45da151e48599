/*
 * Runs one page of the table of contents: a grid of section tiles, an account header, a paginator,
 * a toolbar menu, a refresh button and an offline notice, plus a preview that pops up over a tile
 * when an S Pen hovers it. onFinishInflate finds the child views and sizes the grid for device and
 * orientation. onAttachedToWindow follows network state and the current user, and
 * onDetachedFromWindow drops the user observer. setSections rebuilds the tiles, reusing detached
 * ones where it can, and setActive loads this page's items in the background. A hover waits 500ms
 * and then calls showSectionPreview, which adds a preview to sectionPreviews so onMeasure and
 * onLayout can size and place it; hideSectionPreview shrinks it and removes it 300ms later.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ComposeActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.samsung.spen.SPenListener;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TOCPage extends RelativeLayout implements SPenListener, Activatable {
    /**
     * Both loggers are static, so every page writes to the same two channels.
     */
    static FlipLog tileLog = FlipLog.getLogger("tileflips");
    static FlipLog sectionPreviewLog = FlipLog.getLogger("sectionpreview");

    /**
     * Found in onFinishInflate; setSections and setLast add tiles to it, and onLayout keeps
     * previews inside its bounds.
     */
    protected DynamicGridLayout tileGrid;
    /**
     * pageNumber and pageCount feed the paginator text; updatePaginator sets both, and setActive
     * uses pageNumber to pick out the other pages.
     */
    protected int pageNumber;
    protected int pageCount;
    protected FLTextView2 paginator;
    protected int maxTiles;
    /**
     * The owning group; setTocView must have run before setSections reads its editing state or
     * setActive walks its pages.
     */
    protected TileGroup tocView;
    protected ImageView handleView;
    /**
     * Non-null only while setLast(true) is in effect; setSections brings it to the front after
     * reordering tiles.
     */
    protected TocTileContainer.MoreTile moreTile;
    protected TOCSearchBoxContainer searchBox;

    /**
     * setActive reads this list from a background runnable while setSections clears and refills it
     * on the UI thread; a copy-on-write list lets that loop run over a snapshot rather than throw
     * ConcurrentModificationException.
     */
    final CopyOnWriteArrayList<Section> sections = new CopyOnWriteArrayList<Section>();

    private FLTextView nameText;
    View refreshButton;
    View noInternetView;
    private FLStaticTextView magazineCountText;
    private ImageView avatarView;

    /**
     * Set only between onAttachedToWindow and onDetachedFromWindow, so detach knows whether there
     * is anything to remove.
     */
    private Observer<User, User.UserEventType, Object> accountObserver;

    /**
     * The preview currently shown, or null. sectionPreviews also keeps previews that are still
     * shrinking after being hidden, so onMeasure and onLayout go on placing them until the delayed
     * removal.
     */
    protected TOCSectionPreview latestSectionPreview;
    protected final List<TOCSectionPreview> sectionPreviews = new ArrayList<>();

    public TOCPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // bindView ends this subscription when the view detaches, so onDetachedFromWindow has no
        // matching unsubscribe.
        FlipboardManager.getInstance().getNetworkManager().getNetworkState().observe().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe(new rx.functions.Action1() {
            @Override
            public final void call(Object o) {
                final NetworkState networkState = (NetworkState) o;
                // The visibility change is posted to the UI thread because the view can only be
                // changed there.
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Only a NetworkAvailable state counts as connected; every other
                        // NetworkState shows the offline notice.
                        updateNoInternetView(networkState instanceof NetworkAvailable);
                    }
                });
            }
        });
        // Applies the current state at once, so the page is correct before the first emission
        // arrives.
        updateNoInternetView(FlipboardManager.getInstance().getNetworkManager().getConnected());

        // A new observer is made on each attach; header updates from user events are also posted
        // to the UI thread.
        accountObserver = new Observer<User, User.UserEventType, Object>() {
            @Override
            public final void onEvent(final User object, User.UserEventType key, Object value) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        updateAccountHeader(object);
                    }
                });
            }
        };
        FlipboardManager.getInstance().getCurrentUser().addObserver(accountObserver);
    }

    /**
     * The refresh button is optional, but noInternetView must exist, because it is changed with no
     * null check; the two views always end up in opposite visibility.
     */
    public final void updateNoInternetView(boolean hasNetworkConnection) {
        if (hasNetworkConnection) {
            if (refreshButton != null) {
                refreshButton.setVisibility(VISIBLE);
            }
            noInternetView.setVisibility(GONE);
        } else {
            if (refreshButton != null) {
                refreshButton.setVisibility(GONE);
            }
            noInternetView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check and reset keep a second detach from removing the observer twice.
        if (accountObserver != null) {
            FlipboardManager.getInstance().getCurrentUser().removeObserver(accountObserver);
            accountObserver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // SearchClickListener makes the handle and search box invisible before it opens search;
        // they are shown again when the window regains focus.
        if (hasFocus) {
            if (handleView != null) {
                handleView.setVisibility(View.VISIBLE);
            }
            if (searchBox != null) {
                searchBox.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTocView(TileGroup tocView) {
        this.tocView = tocView;
    }

    @Override
    protected void onFinishInflate() {
        // The grid is only set up when tileGrid is not yet assigned; the gap, paginator and header
        // setup below runs either way.
        if (tileGrid == null) {
            tileGrid = (DynamicGridLayout)findViewById(R.id.toc_tiles);

            if (FlipboardManager.getInstance().isTablet()) {
                // On tablets the two grid dimensions swap places with orientation: the big
                // dimension goes first in portrait and second in landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tileGrid.setGridSize(
                            getResources().getInteger(R.integer.toc_tablet_big_dimension),
                            getResources().getInteger(R.integer.toc_tablet_small_dimension));
                } else {
                    tileGrid.setGridSize(
                            getResources().getInteger(R.integer.toc_tablet_small_dimension),
                            getResources().getInteger(R.integer.toc_tablet_big_dimension));
                }
                // The search box is looked up only on tablets, so searchBox stays null on phones.
                searchBox = (TOCSearchBoxContainer)findViewById(R.id.toc_search_box);
                if (searchBox != null) {
                    searchBox.setClickable(true);
                    searchBox.setOnClickListener(new SearchClickListener());
                }
            } else {
                // Phones use fixed sizes: (3, 2) in portrait and (2, 3) in landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tileGrid.setGridSize(3, 2);
                } else {
                    tileGrid.setGridSize(2, 3);
                }
            }

            if (FlipboardManager.getInstance().isTablet()) {
                int padding = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
                tileGrid.setPadding(0, padding, 0, 0);
            } else {
                // Phones get 1.5 times the inter padding on top, truncated to an int; for example,
                // a 10px padding becomes 15px.
                int padding = (int)(getResources().getDimensionPixelSize(R.dimen.toc_inter_padding) * 1.5);
                tileGrid.setPadding(0, padding, 0, 0);
            }
        }

        // The same value sets both gaps between tiles.
        final int innerMargin = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
        tileGrid.horizontalGap = innerMargin;
        tileGrid.verticalGap = innerMargin;

        paginator = (FLTextView2)findViewById(R.id.toc_paginator);
        // The paginator is optional; its text uses the page number and count as they stand now,
        // which updatePaginator refreshes later.
        if (paginator != null)
            paginator.setText(Formatter.format(
                    getContext().getString(R.string.toc_page_n_of_n_format), pageNumber, pageCount));

        refreshButton = findViewById(R.id.refresh_button);
        noInternetView = findViewById(R.id.no_internet);
        // noInternetView must be looked up before this call, since updateNoInternetView uses it
        // without a null check.
        updateNoInternetView(FlipboardManager.getInstance().getNetworkManager().getConnected());

        FLToolbar toolbar = (FLToolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toc);
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    // The cast requires the page to be hosted in a TOCActivity.
                    TOCActivity context = (TOCActivity)getContext();
                    switch (menuItem.getItemId()) {
                        case R.id.toc_compose: {
                            Intent intent = new Intent(context, ComposeActivity.class);
                            context.startActivity(intent);
                            return true;
                        }
                        case R.id.toc_settings: {
                            // If the tiles are in edit mode, editing is ended first and settings
                            // open 350ms later on the shared timer; otherwise settings start at
                            // once.
                            if (context.tocView.isEditing()) {
                                context.tocView.exitEditing();
                                context.flipboardManager.sharedTimer.schedule(new TOCActivity.OpenSettingsTask(context), 350);
                            } else {
                                Intent intent = new Intent(context, SettingsActivity.class);
                                context.startActivity(intent);
                            }
                            return true;
                        }
                    }
                    // Returns false for any other item, so it counts as not handled here.
                    return false;
                }
            });
        }

        nameText = (FLTextView) findViewById(R.id.firstLine);
        magazineCountText = (FLStaticTextView) findViewById(R.id.secondLine);
        avatarView = (ImageView) findViewById(R.id.fl_avatar);
        handleView = (ImageView) findViewById(R.id.handle);
        // Fills the header with the current user before any observer event arrives; avatarView
        // must be looked up first, or the signed-out branch is used.
        updateAccountHeader(FlipboardManager.getInstance().getCurrentUser());
        // refreshButton is used here without a null check, so the layout must include
        // refresh_button.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final TOCActivity context = (TOCActivity)getContext();
                context.syncNow();
            }
        });

        // The superclass call comes last, after every child reference and listener is in place.
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each preview is measured to exactly 1.5 times its anchor tile plus its own padding; for
        // example, a 200x100 tile with 10px padding on every side gives 300+20 = 320 by 150+20 =
        // 170. The multiply comes before the divide, so an odd width such as 101 gives 151.
        for (TOCSectionPreview preview : sectionPreviews) {
            int spec1 = MeasureSpec.makeMeasureSpec(preview.getAnchor().getWidth() * 3/2 + preview.getPaddingLeft() + preview.getPaddingRight(), MeasureSpec.EXACTLY);
            int spec2 = MeasureSpec.makeMeasureSpec(preview.getAnchor().getHeight() * 3/2 + preview.getPaddingTop() + preview.getPaddingBottom(), MeasureSpec.EXACTLY);
            preview.measure(spec1, spec2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Places each preview so that its content (the area inside its padding) is centred on the
        // anchor tile, unless that would cross the grid edge. In that case the content is lined up
        // with the tile's near edge instead.
        for (TOCSectionPreview preview : sectionPreviews) {
            final int[] location = ScreenUtil.getLocation(preview.getAnchor());

            final int tileCenterVertical = location[1] + preview.getAnchor().getHeight()/2;
            // The candidate edges are the content edges, with padding left out. Example: a tile at
            // y=400 with height 100 and a preview measured 170 with 10px padding gives a centre of
            // 450, candidateTop 450-85+10=375 and candidateBottom 450+85-10=525.
            int candidateTop = tileCenterVertical - preview.getMeasuredHeight()/2 + preview.getPaddingTop();
            int candidateBottom = tileCenterVertical + preview.getMeasuredHeight()/2 - preview.getPaddingBottom();
            final int l, r, t, b;
            // The three cases are checked in order. Content above the grid top lines up with the
            // tile top, content below the grid bottom lines up with the tile bottom, and otherwise
            // it is centred. In the example the centred case gives t = 450-75-10 = 365 and b =
            // 535.
            if (candidateTop < (top + tileGrid.getTop())) {
                t = location[1] - preview.getPaddingTop();
            } else if (candidateBottom > (top + tileGrid.getBottom())) {
                t = location[1] + preview.getAnchor().getHeight() - preview.getMeasuredHeight() + preview.getPaddingBottom();
            } else {
                t = tileCenterVertical - (preview.getMeasuredHeight() - preview.getPaddingTop() - preview.getPaddingBottom()) / 2 - preview.getPaddingTop();
            }
            b = t + preview.getMeasuredHeight();

            // The same rule is applied horizontally against the grid's left and right edges.
            final int tileCenterHorizontal = location[0] + preview.getAnchor().getWidth()/2;
            final int candidateLeft = tileCenterHorizontal - preview.getMeasuredWidth()/2 + preview.getPaddingLeft();
            final int candidateRight = tileCenterHorizontal + preview.getMeasuredWidth()/2 - preview.getPaddingRight();
            if (candidateLeft < tileGrid.getLeft()) {
                l = location[0] - preview.getPaddingLeft();
            } else if (candidateRight > tileGrid.getRight()) {
                l = location[0] + preview.getAnchor().getWidth() - preview.getMeasuredWidth() + preview.getPaddingRight();
            } else {
                l = tileCenterHorizontal - (preview.getMeasuredWidth() - preview.getPaddingLeft() - preview.getPaddingRight()) / 2 - preview.getPaddingLeft();
            }
            r = l + preview.getMeasuredWidth();

            preview.layout(l, t, r, b);
        }
    }

    protected View getLatestSectionPreview() {
        return latestSectionPreview;
    }

    protected final void showSectionPreview(View tile) {
        sectionPreviewLog.debug("Enter TOCPage.showSectionPreview() actually show sectionPreview");

        // Only tiles get a preview, and a section with no items gets none at all.
        if (tile instanceof TocTileContainer) {
            TocTileContainer tocTile = (TocTileContainer) tile;
            Section section = tocTile.section;
            List<FeedItem> items = section.getItems();
            if (items.size() == 0) {
                return;
            }

            // A new preview is built only when none is showing. If one already is, only the 1s
            // auto-hide below is scheduled again.
            if (latestSectionPreview == null) {
                // The preview is inflated with no parent and then added to this page. Adding it to
                // sectionPreviews is what makes onMeasure and onLayout size it and place it next
                // to the anchor tile.
                latestSectionPreview = (TOCSectionPreview) View.inflate(getContext(), R.layout.toc_section_preview, null);
                latestSectionPreview.setAnchor(tile);
                latestSectionPreview.setIsCoverStories(tocTile.section.isCoverStories());
                addView(latestSectionPreview);
                sectionPreviews.add(latestSectionPreview);
                latestSectionPreview.setSPenHoverListener(this);
                latestSectionPreview.setSection(tocTile.section);

                // Fill in the preview's image, title and first rows
                final TOCSectionPreview preview = latestSectionPreview;
                // The image, title and rows are filled in only when the section has a tocItem;
                // otherwise the preview is shown empty.
                FeedItem coverItem = preview.section.tocItem;
                if (coverItem != null) {
                    if (!coverItem.hasImage()) {
                        if (preview.anchor instanceof TocTileContainer) {
                            // With no image, the preview background uses the same gradient index
                            // as the tile it covers.
                            int gradientIndex = ((TocTileContainer) preview.anchor).getCurrentTile().getGradientIndex();
                            preview.bkgdImage.setBackground(ResourcesCompat.getDrawable(preview.getResources(),
                                    TileGradient.gradientDrawableIds[gradientIndex], null));
                        }
                    } else {
                        ImageManager.createBuilder(preview.getContext()).load(coverItem.getAvailableImage()).loadIntoMediaView(preview.bkgdImage);
                    }
                    if (preview.section.isCoverStories()) {
                        preview.sectionTitle.setText(preview.getResources().getString(R.string.cover_stories_section_name));
                    } else {
                        preview.sectionTitle.setText(preview.section.getTitle());
                    }
                    if (preview.isCoverStories && !FlipboardManager.getInstance().isTablet()) {
                        preview.sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, preview.getResources().getDimensionPixelSize(R.dimen.cover_stories_title_size));
                    }
                    // At most the first three items become rows; the loop breaks as soon as three
                    // summaries exist.
                    List<TOCSectionPreview.ItemSummary> rows = new ArrayList<>();
                    for (FeedItem item : items) {
                        rows.add(new TOCSectionPreview.ItemSummary(item));
                        if (rows.size() >= 3) {
                            break;
                        }
                    }
                    preview.itemListLayout.removeAllViews();
                    for (int i = 0; i < rows.size(); i++) {
                        View rowView = View.inflate(preview.getContext(), R.layout.toc_section_preview_row, null);
                        FLTextView2 topText = (FLTextView2) rowView.findViewById(R.id.toptext);
                        FLTextView2 bottomPrefix = (FLTextView2) rowView.findViewById(R.id.bottomtext_prefix);
                        FLTextView2 bottomSuffix = (FLTextView2) rowView.findViewById(R.id.bottomtext_suffix);
                        View divider = rowView.findViewById(R.id.row_divider);
                        // Only rows after the first have their divider made visible.
                        if (i > 0) {
                            divider.setVisibility(VISIBLE);
                        }
                        TOCSectionPreview.ItemSummary row = rows.get(i);
                        topText.setText(row.title);
                        if (row.author != null && row.author.length() > 0) {
                            bottomPrefix.setText(row.author);
                            bottomPrefix.setVisibility(VISIBLE);
                        } else {
                            bottomPrefix.setVisibility(GONE);
                        }
                        // dateCreated is multiplied by a long 1000, so the product is computed in
                        // long arithmetic before it is formatted as relative time.
                        bottomSuffix.setText(TimeFormatter.formatRelativeTime(preview.getContext(), row.dateCreated * 1000L));
                        preview.itemListLayout.addView(rowView);
                    }
                }

                // Animate in
                Animation zoomInAnim = new ScaleAnimation(0.6666667f, 1.0f, 0.6666667f, 1.0f,
                        Animation.RELATIVE_TO_SELF, computeHorizontalAnchor(latestSectionPreview),
                        Animation.RELATIVE_TO_SELF, computeVerticalAnchor(latestSectionPreview));
                zoomInAnim.setDuration(300);
                // Fill-before applies the 2/3 scale from the start, so the preview does not show
                // at full size for a frame.
                zoomInAnim.setFillBefore(true);
                latestSectionPreview.startAnimation(zoomInAnim);
                TOCSectionPreview.fadeIn(latestSectionPreview.sectionTitle);
                TOCSectionPreview.fadeIn(latestSectionPreview.itemListLayout);
                // Cover-stories previews hide the bottom gradient and fade out the top and
                // provenance gradients in 150ms; other previews fade out only the bottom gradient,
                // over 300ms.
                if (latestSectionPreview.isCoverStories) {
                    latestSectionPreview.gradientBottom.setVisibility(GONE);
                    TOCSectionPreview.fadeOut(latestSectionPreview.gradientTop, 150);
                    TOCSectionPreview.fadeOut(latestSectionPreview.gradientBottomProvenance, 150);
                } else {
                    TOCSectionPreview.fadeOut(latestSectionPreview.gradientBottom, 300);
                }
            }
            // After 1s the preview is hidden unless the pen is over the preview itself. The
            // runnable reads latestSectionPreview when it runs, so it may act on a newer preview
            // than the one shown here.
            FlipboardManager.getInstance().postDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    if (latestSectionPreview != null && !latestSectionPreview.isHovering) {
                        sectionPreviewLog.debug("Enter POST showSectionPreview Runnable.   latestSectionPreview is not hoverred. Remove sectionPreview");
                        hideSectionPreview();
                    }
                }
            });
        }
    }

    protected final void hideSectionPreview() {
        if (latestSectionPreview != null) {
            sectionPreviewLog.debug("Enter TOCPage.hideSectionPreview() and latestSectionPreview is set, start a delayed job to remove sectionPreview");
            // Animate this out
            Animation zoomOutAnim = new ScaleAnimation(1.0f, 0.6666667f, 1.0f, 0.6666667f,
                    Animation.RELATIVE_TO_SELF, computeHorizontalAnchor(latestSectionPreview),
                    Animation.RELATIVE_TO_SELF, computeVerticalAnchor(latestSectionPreview));
            zoomOutAnim.setDuration(300);
            // Fill-after holds the shrunken state until the removal 300ms later, which matches the
            // duration, so the preview does not snap back to full size first.
            zoomOutAnim.setFillAfter(true);
            latestSectionPreview.startAnimation(zoomOutAnim);
            TOCSectionPreview.fadeOut(latestSectionPreview.sectionTitle, 300);
            TOCSectionPreview.fadeOut(latestSectionPreview.itemListLayout, 300);
            if (latestSectionPreview.isCoverStories) {
                TOCSectionPreview.fadeIn(latestSectionPreview.gradientTop);
                TOCSectionPreview.fadeIn(latestSectionPreview.gradientBottomProvenance);
            } else {
                TOCSectionPreview.fadeIn(latestSectionPreview.gradientBottom);
            }

            // The preview is captured locally because latestSectionPreview is cleared at once
            // below, and the delayed removal must still target this one.
            final TOCSectionPreview preview = latestSectionPreview;
            FlipboardManager.getInstance().postDelayed(300, new Runnable() {
                @Override
                public void run() {
                    sectionPreviewLog.debug("TOCPage.hideSectionPreview().Runnable actually remove sectionPreview");
                    preview.clearAnimation();
                    removeView(preview);
                    sectionPreviews.remove(preview);
                }
            });
            final TOCSectionPreview sectionPreview = latestSectionPreview;
            // The hover listener is cleared only if it still points at this page.
            if (sectionPreview.hoverListener == this) {
                sectionPreview.hoverListener = null;
            }
            // Clearing the field lets the next show build a fresh preview while this one finishes
            // shrinking; both stay in sectionPreviews until this one is removed.
            latestSectionPreview = null;
        } else {
            sectionPreviewLog.debug("Enter TOCPage.hideSectionPreview() but latestSectionPreview is null. Do nothing");
        }
    }

    /**
     * Returns the horizontal scale pivot as a fraction of the preview width, where pivotX is in
     * fact the preview's full measured width. A tile starting within half a tile of the left gets
     * a pivot at the left content edge, and a tile whose right edge passes 90% of the grid width
     * gets one at the right content edge. Example: a 200px tile with 10px padding gives 10/320 =
     * 0.03125 or 310/320 = 0.96875, and otherwise 0.5.
     */
    private float computeHorizontalAnchor(TOCSectionPreview view) {
        float horizontalAnchor = 0.5f;
        final int[] location = ScreenUtil.getLocation(view.getAnchor());
        int pivotX = view.getAnchor().getWidth() * 3/2 + view.getPaddingLeft() + view.getPaddingRight();
        if (location[0] < view.getAnchor().getWidth() * 0.5f) {
            horizontalAnchor = (float)view.getPaddingLeft() / pivotX;
        } else if (location[0] + view.getAnchor().getWidth() > tileGrid.getWidth() * 0.9f) {
            horizontalAnchor = (float)(pivotX - view.getPaddingRight()) / pivotX;
        }
        return horizontalAnchor;
    }

    /**
     * Same idea vertically. A tile whose bottom passes 85% of the page height gets a pivot at the
     * bottom content edge, which is checked first. A tile whose top is closer to its parent's top
     * than its own height gets a pivot at the top content edge, and anything else gets the centre.
     */
    private float computeVerticalAnchor(TOCSectionPreview view) {
        final int[] location = ScreenUtil.getLocation(view.getAnchor());
        int pivotY = view.getAnchor().getHeight() * 3/2 + view.getPaddingTop() + view.getPaddingBottom();
        if (location[1] + view.getAnchor().getHeight() > getHeight() * 0.85f) {
            return (float)(pivotY - view.getPaddingBottom()) / pivotY;
        } else if (view.getAnchor().getTop() < view.getAnchor().getHeight()) {
            return (float)view.getPaddingTop() / pivotY;
        }
        return 0.5f;
    }

    @Override
    public final void onSPenHoverEnter(final View tile) {
        sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter");
        if (tile instanceof TocTileContainer) {
            sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter() and latestSectionPreview is not set, start a delayed job 500ms to show sectionPreview");
            hideSectionPreview();// hideSectionPreview any pre-showing sectionPreviews.
            FlipboardManager.getInstance().postDelayed(500, new Runnable() {
                @Override
                public void run() {
                    if (tile.isHovered()) {
                        sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter().Runnable and the tile is still hoverred. Now actually show sectionPreview");
                        showSectionPreview(tile);
                    } else {
                        sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter().Runnable. Section tile is NOT hoverred. NOT SHOW sectionPreview");
                    }
                }
            });
        }
    }

    @Override
    public final void onSPenHoverExit(View tile) {
        if (tile instanceof TOCSectionPreview && latestSectionPreview != null) {
            sectionPreviewLog.debug("Enter TOCPage.onSPenHoverExit()");
            hideSectionPreview();
        }
    }

    /**
     * Needs a non-null user. The signed-in branch is taken only when avatarView exists, and it
     * then uses the "flipboard" account, its name and its magazine count. Otherwise the sign-in
     * prompt and default avatar are shown, with each view null-checked.
     */
    public final void updateAccountHeader(User user) {
        if (!user.hasNoFlipboardAccount() && avatarView != null) {
            Account account = user.getAccountForService("flipboard");

            // A missing icon shows the default avatar; otherwise the default is a placeholder
            // until the icon loads.
            if (account.getIcon() == null) {
                avatarView.setImageResource(R.drawable.avatar_default);
            } else {
                ImageManager.createBuilder(getContext()).transform().placeholder(R.drawable.avatar_default).load(account.getIcon()).loadInto(avatarView);
            }

            nameText.setText(account.getName());
            List<Magazine> magazines = user.getAllMagazines();
            if (!magazines.isEmpty()) {
                int journalCount = magazines.size();
                String journalFormat;
                // Exactly one magazine uses the singular format string; two or more use the plural
                // one.
                if (journalCount == 1) {
                    journalFormat = getResources().getString(R.string.n_magazine);
                } else {
                    journalFormat = getResources().getString(R.string.n_magazines);
                }

                final String formattedCount = Formatter.format(journalFormat, journalCount);
                magazineCountText.setText(formattedCount);
                magazineCountText.setVisibility(VISIBLE);
            } else {
                // With no magazines the second line is hidden, not left empty.
                magazineCountText.setVisibility(GONE);
            }
        } else {
            final Resources resources = getResources();
            if (nameText != null) {
                final String signInMessage = resources.getString(R.string.fl_account_edit_title);
                nameText.setText(signInMessage);
            }

            if (magazineCountText != null) {
                final String noMagazineMessage = resources.getString(R.string.flipboard_account_username_placeholder_text);
                magazineCountText.setText(noMagazineMessage);
                magazineCountText.setVisibility(VISIBLE);
            }

            if (avatarView != null) {
                avatarView.setImageResource(R.drawable.avatar_default);
            }
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Keeps the current page number and changes only the count.
     */
    protected void setPaginator(int pageCount) {
        updatePaginator(pageNumber, pageCount);
    }

    protected final void updatePaginator(int pageNumber, int pageCount) {
        this.pageNumber = pageNumber;
        this.pageCount = pageCount;
        if (paginator != null)
            paginator.setText(Formatter.format(
                    getContext().getString(R.string.toc_page_n_of_n_format), pageNumber, pageCount));
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Must run on the UI thread. Each section reuses its tile from detachedTiles when there is
     * one, moving it over from another grid if needed, and gets a new tile otherwise. Claimed
     * tiles are removed from the caller's map, so afterwards the map holds only the tiles nobody
     * took. The sections field ends up equal to sectionList.
     */
    void setSections(List<Section> sectionList, Map<Section,TocTileContainer> detachedTiles) {
        FlipboardUtils.checkUiThread("TOCPage:setSections");

        List<View> gridOrder = new ArrayList<View>(sectionList.size());
        for (Section s : sectionList) {
            TocTileContainer tile = detachedTiles.get(s);

            if (tile == null) {
                tile = new TocTileContainer(getContext(), s);
                // New tiles take on the current editing state so they match the tiles already
                // there.
                if (tocView.isEditing())
                    tile.setTileState(DynamicGridLayout.TileState.editing, false);
                tile.setSPenHoverListener(this);
                sections.add(s);
                tileGrid.addView(tile);
            } else if (!ScreenUtil.containsView(tileGrid, tile)) {
                ((DynamicGridLayout)tile.getParent()).removeView(tile);
                detachedTiles.remove(tile.section);
                tileGrid.addView(tile);
            } else {
                detachedTiles.remove(tile.section);
            }

            gridOrder.add(tile);

            // Each section's following-author flag is reset to false on every rebuild.
            s.tocSection.setFollowingAuthor(false);
        }
        // The tile order comes from sectionList. Clearing disappearing children drops views that
        // are still animating out of the grid.
        tileGrid.setGridOrder(gridOrder);
        tileGrid.clearDisappearingChildren();

        // bringToFront moves the more tile to the end of the grid's children, so it stays after
        // the reordered section tiles.
        if (moreTile != null) moreTile.bringToFront();
        tileGrid.requestLayout();
        sections.clear();
        sections.addAll(sectionList);
    }

    public void setMaxTiles(int maxTiles) {
        this.maxTiles = maxTiles;
    }

    /**
     * Must run on the UI thread. The last page gets exactly one more tile, added once; any other
     * page has it removed.
     */
    public void setLast(boolean last) {
        FlipboardUtils.checkUiThread("TOCPage:setLast");

        if (last) {
            if (moreTile == null) {
                moreTile = new TocTileContainer.MoreTile(getContext());
                tileGrid.addView(moreTile);
            }
        } else if (moreTile != null) {
            tileGrid.removeView(moreTile);
            moreTile = null;
        }
    }

    /**
     * Does nothing when this page has no more tile.
     */
    public void setMoreTileCount(int count) {
        if (moreTile != null)
            moreTile.setCount(count);
    }

    /**
     * Slides the handle right by its own width over 300ms. Fill-after is not set, so the handle
     * goes back to its place when the animation ends, unless the search flow has made it
     * invisible.
     */
    final void animateHandleOut() {
        Animation slideTitleOffScreenAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        slideTitleOffScreenAnimation.setDuration(300);
        handleView.startAnimation(slideTitleOffScreenAnimation);
    }

    @Override
    public final boolean setActive(boolean focused) {
        if (focused && !FlipboardManager.getInstance().isTablet()) {
            FlipboardManager.getInstance().runInBackground(new Runnable() {
                @Override
                public final void run() {
                    // Reset the sections of the other pages
                    for (TOCPage tocPage : tocView.getPages()) {
                        // Pages are told apart by page number, so only this page's sections escape
                        // the reset.
                        if (tocPage.getPageNumber() != pageNumber) {
                            for (Section s : tocPage.getSections()) {
                                s.reset();
                            }
                        }
                    }

                    // Load the items of this page's sections
                    for (Section s : sections) {
                        s.getItems();
                    }
                }
            });
        }
        return focused;
    }

    /**
     * Used only on tablets, where the search box gets this listener. A click slides the handle and
     * box content right by the handle's width while the box background stretches to the right by
     * the same amount. When the stretch ends, the box and handle are hidden and the search screen
     * opens; onWindowFocusChanged shows them again later.
     */
    final class SearchClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            animateHandleOut();
            TOCSearchBoxContainer container = searchBox;
            // The handle's measured width is how far the content slides and how much the
            // background grows.
            final int originalWidth = handleView.getMeasuredWidth();

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchBox.setVisibility(INVISIBLE);
                    handleView.setVisibility(INVISIBLE);
                    Intent i = new Intent(getContext(), SearchTabletActivity.class);
                    getContext().startActivity(i);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            final int duration = 300;
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, originalWidth, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(duration);

            container.boxContent.startAnimation(animation);
            // The scale makes the background grow by exactly the handle's width; for example, a
            // 400px background and a 100px handle give 500/400 = 1.25.
            final float targetScale = (float)(container.boxBackground.getMeasuredWidth() + originalWidth)
                                      / container.boxBackground.getMeasuredWidth();
            Animation pivotAnimation = new ScaleAnimation(1.00f, targetScale, 1.00f, 1.00f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f);
            pivotAnimation.setDuration(duration);
            container.boxBackground.startAnimation(pivotAnimation);
            pivotAnimation.setAnimationListener(listener);
        }
    }
}
