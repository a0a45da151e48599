/*
 * Shows the social side of a feed item: who posted or flipped it, their text, its age and
 * visibility, and activity counts. initWithSectionAndItem stores the section and item, takes the
 * item's primary item as both the shared and attribution item, looks up the service config,
 * registers as a commentary observer and binds. Each commentary change rebinds the whole bar, and
 * detaching from the window unregisters it. bindView fills child views found by ID under the view
 * it is given, which is this bar in both calls shown. While toolbarVisible is set, draw paints
 * only the toolbar instead of the bar.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.util.FeedTextUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;
import flipboard.util.TimeFormatter;

public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {
    /**
     * May be null; bindView then hides the service icon and leaves the count icon as it was.
     */
    public ConfigService serviceConfig;
    /**
     * The item passed to initWithSectionAndItem; bindView dereferences it and sharedItem, so it
     * can only run after init.
     */
    public FeedItem socialItem;
    /**
     * initWithSectionAndItem sets this and sharedItem to the same primary item; this is the one
     * the bar registers with as observer.
     */
    public FeedItem attributionItem;
    public FeedItem sharedItem;
    public Section section;

    /**
     * When true, draw paints the toolbar only, so toolbar must be set by then.
     */
    public boolean toolbarVisible;
    public FLToolbar toolbar;

	public SocialBarTablet(Context context) {
		super(context);
	}

	public SocialBarTablet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public SocialBarTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void bindView(View view) {
        FeedItem originalItem = socialItem.getPrimaryItem();

        // The flipped block applies only when the primary item is not its own original and its
        // service is the fixed service literal. Nothing in bindView hides the block again.
        if (originalItem != originalItem.findOriginal() && originalItem.getService().equals("flipboard")) {
            View flipped = view.findViewById(R.id.attribution_flipped);
            ScreenUtil.setVisibility(flipped, View.VISIBLE);
            FLMediaView flipperIconView = (FLMediaView) flipped.findViewById(R.id.status_author_icon);
            FLTextView flipperNameView = (FLTextView) flipped.findViewById(R.id.flipped_author_name);
            FLMediaView serviceIconView = (FLMediaView) flipped.findViewById(R.id.flipped_service_icon);
            FLTextView serviceNameView = (FLTextView) flipped.findViewById(R.id.flipped_subtitle);
            // The default avatar is used when the author image or its image is missing.
            if (originalItem.getAuthorImage() != null && originalItem.getAuthorImage().getImage() != null) {
                ImageManager.createBuilder(flipperIconView.getContext()).load(originalItem.getAuthorImage().getImage()).loadIntoMediaView(flipperIconView);
            } else {
                flipperIconView.setBitmap(R.drawable.avatar_default);
            }
            flipperNameView.setText(originalItem.getAuthorDisplayName());
            ConfigService config = FlipboardManager.getInstance().getConfigService(originalItem.getService());
            // The service icon is loaded only when the config and its 16px icon URL exist;
            // otherwise the view keeps what it showed before.
            if (config != null && config.icon16URL != null) {
                ImageManager.createBuilder(serviceIconView.getContext()).load(config.icon16URL).loadIntoMediaView(serviceIconView);
            }
            FeedSectionLink sectionLink = originalItem.getMagazineSectionLink();
            if (sectionLink != null && sectionLink.title != null) {
                serviceNameView.setText(sectionLink.title);
            }
            // The tag holds the flipped item, but onClick ignores the clicked view and opens
            // comments for socialItem.
            flipped.setTag(originalItem);
            flipped.setOnClickListener(this);
        }

        // The original of the primary item supplies the text and creation date; commentaryItem is
        // the same object.
        final FeedItem item = socialItem.getPrimaryItem().findOriginal();
        final FeedItem commentaryItem = item;
        View statusContainer = view.findViewById(R.id.status_container_original);
        statusContainer.setTag(commentaryItem);
        statusContainer.setOnClickListener(this);

        FLMediaView iconView;
        iconView = (FLMediaView) statusContainer.findViewById(R.id.status_original_author_icon);
        // With social context, the shared item's avatar and the service icon are shown. Without
        // it, the author link image is shown, and the name comes from the link title, then the
        // host display name, then the host of the source URL.
        boolean hasSocialContext = socialItem.hasSocialContext();

        String authorDisplayName = commentaryItem.getAuthorDisplayName();
        if (hasSocialContext) {
            if (sharedItem.getAuthorImage() != null && sharedItem.getAuthorImage().getImage() != null) {
                ImageManager.createBuilder(getContext()).load(sharedItem.getAuthorImage().getImage()).loadIntoMediaView(iconView);
            } else {
                iconView.setBitmap(R.drawable.avatar_default);
            }
        } else {
            FeedSectionLink authorLink = socialItem.getAuthorSectionLink();
            if (authorLink != null && authorLink.image != null && authorLink.image.getImage() != null) {
                ScreenUtil.setVisibility(iconView, View.VISIBLE);
                ImageManager.createBuilder(getContext()).load(authorLink.image.getImage()).loadIntoMediaView(iconView);
            } else {
                ScreenUtil.setVisibility(iconView, View.GONE);
            }
            if (authorLink != null) {
                // A link with a null title leaves authorDisplayName null, so the check below keeps
                // the previous name text.
                authorDisplayName = authorLink.title;
            } else if (sharedItem.getHostDisplayName() != null) {
                authorDisplayName = sharedItem.getHostDisplayName();
            } else if (sharedItem.getSourceURL() != null) {
                authorDisplayName = WebUtils.hostFromUrl(sharedItem.getSourceURL());
            }
        }
        if (authorDisplayName != null) {
            FLTextView2 authorNameTextView = (FLTextView2) view.findViewById(R.id.status_author);
            authorNameTextView.setText(authorDisplayName);
        }

        FLMediaView serviceIconView = (FLMediaView) view.findViewById(R.id.service_icon);
        if (hasSocialContext) {
            ScreenUtil.setVisibility(serviceIconView, View.VISIBLE);
            if (serviceConfig != null && serviceConfig.icon16URL != null) {
                ImageManager.createBuilder(getContext()).load(serviceConfig.icon16URL).loadIntoMediaView(serviceIconView);
            } else {
                ScreenUtil.setVisibility(serviceIconView, GONE);
            }
        } else {
            ScreenUtil.setVisibility(serviceIconView, GONE);
        }

        TextView authorView = (TextView) view.findViewById(R.id.author_text);
        FeedItem inlineItem = null;
        // The first inline item counts only when it has an audio URL.
        if (socialItem.getInlineItems() != null && socialItem.getInlineItems().size() > 0
                && socialItem.getInlineItems().get(0).getAudioURL() != null) {
            inlineItem = socialItem.getInlineItems().get(0);
        }
        String authorText;
        // Text priority: the social item's description when it is audio, then the description of
        // an audio inline item, else the original's plain text.
        if (socialItem.isAudio()) {
            authorText = socialItem.getDescription();
        } else if (inlineItem != null && inlineItem.isAudio()) {
            authorText = inlineItem.getDescription();
        } else {
            authorText = item.getPlainText();
        }

        if (authorText != null && authorText.length() > 0) {
            authorView.setVisibility(View.VISIBLE);
            // The text is truncated before linkifying, so section links are applied to the
            // shortened text.
            authorText = StringUtil.truncate(authorText, 1000);

            if (socialItem.getSectionLinks() != null && socialItem.getSectionLinks().size() > 0) {
                authorView.setText(FeedTextUtil.linkifyText(authorText, socialItem.getSectionLinks(), section, socialItem.getFlintAd(), "sectionLink"));
            } else {
                authorView.setText(authorText);
            }
        } else {
            // The view is shown again on a later bind that has text.
            authorView.setVisibility(GONE);
        }

        StringBuilder statusAgeText = new StringBuilder();
        // getDateCreated is in seconds; casting to long before multiplying by 1000 avoids int
        // overflow, since 1,500,000,000 * 1000 is past the int maximum of 2,147,483,647.
        statusAgeText.append(TimeFormatter.formatRelativeTime(getContext(), ((long) item.getDateCreated()) * 1000));
        if (socialItem.getVisibilityDisplayName() != null) {
            statusAgeText.append(getResources().getString(R.string.list_tags_separator));
            statusAgeText.append(socialItem.getVisibilityDisplayName());
        }

        FLTextView2 statusAgeView = (FLTextView2) view.findViewById(R.id.status_age);
        statusAgeView.setText(statusAgeText.toString());

        FLTextView2 provenanceView = (FLTextView2) view.findViewById(R.id.provenance);
        FLChameleonImageView provenanceImage = (FLChameleonImageView) view.findViewById(R.id.provenance_image);

        // Counts come from the attribution item; null or empty text hides both the count text and
        // its icon.
        String provenance = AttributionTextBuilder.getActivityCountsText(getContext(), attributionItem);
        if (TextUtils.isEmpty(provenance)) {
            provenanceView.setVisibility(GONE);
            provenanceImage.setVisibility(GONE);
            provenanceView.setText(null);
        } else {
            provenanceView.setText(provenance);
            provenanceView.setVisibility(View.VISIBLE);

            // Without a service config the icon is not set, and it keeps its previous visibility.
            if (serviceConfig != null) {
                provenanceImage.setImageResource(FlipboardUtils.getSocialLikeIcon(serviceConfig));
                FlipboardUtils.styleChameleonView(provenanceImage, false, false);
                provenanceImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Opens comments for socialItem whichever view was clicked; the context cast means the bar
        // has to live in a FlipboardActivity.
        SocialActions.openComments(socialItem, section, (FlipboardActivity) getContext(), "detail_button");
    }


    @Override
    public void onCommentaryChanged(FeedItem item) {
        bindView(SocialBarTablet.this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reverses the addObserver from init, so commentary changes no longer rebind a detached
        // bar.
        if (attributionItem != null) {
            attributionItem.removeObserver(this);
        }
        if (sharedItem != null) {
            sharedItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    public final void setToolbarVisible(boolean value) {
        // Only invalidates when the value changes, so repeated calls with the same value do not
        // redraw.
        if (toolbarVisible != value) {
            toolbarVisible = value;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!toolbarVisible) {
            super.draw(canvas);
        } else {
            // The canvas is moved to the toolbar's laid-out position so it draws in place; the
            // bar's own background and children are skipped.
            canvas.save();
            canvas.translate(toolbar.getLeft(), toolbar.getTop());
            toolbar.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Shows item in this bar: the shared item and attribution come from its primary item, the
     * service config from its social service, and the bar is rebound when their commentary changes.
     */
    public void initWithSectionAndItem(Section section, FeedItem item) {
        // The section is stored before bindView, which passes it to linkify.
        this.section = section;
        // Unregistering from the previous items first keeps an old item's changes from rebinding
        // the bar after it shows a new one.
        if (attributionItem != null) {
            attributionItem.removeObserver(this);
        }
        if (sharedItem != null) {
            sharedItem.removeObserver(this);
        }
        socialItem = item;
        sharedItem = item.getPrimaryItem();
        attributionItem = sharedItem;
        // Looked up by the shared item's social service name; the result may be null.
        serviceConfig = FlipboardManager.getInstance().getConfigService(sharedItem.socialServiceName());
        attributionItem.addObserver(this);
        bindView(this);
    }

    /**
     * Adds a button titled title (the app name when empty) that returns to originSection.
     */
    public void showBackToFlipboardButton(final Section originSection, final String navFrom, String title) {
        TextView button = new TextView(getContext());
        // A null or empty title falls back to the app name string.
        button.setText(TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) : title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openSection(getContext(), originSection, navFrom);
            }
        });
        // Index 0 makes the button the first child; each call adds another button.
        addView(button, 0);
    }

}
