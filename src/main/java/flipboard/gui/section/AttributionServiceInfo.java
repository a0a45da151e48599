/*
 * A caption strip under a feed tile that shows why an item appears, who posted or reshared it, the
 * service icon, the body text, the original author of a reshared item, and a row of like, comment
 * and share buttons. bind first clears what the previous item added, then shows either a face pile
 * of referrers or a single author, inflates buttons into extraViews, and finishes with
 * bindSocialState. onMeasure and onLayout place every child by hand from its visibility, so each
 * visibility choice in bind changes the height and positions. setInverted recolors the view and,
 * when the highlighted flag flips, re-runs bindSocialState, which also marks Flipboard items and
 * hides their buttons.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FeedTextUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lower caption attached to tiles with additional information about the
 * author, who it's shared by, or where it comes from.
 * 
 *  @deprecated
 */
@Deprecated
public class AttributionServiceInfo extends FeedItemSocialBarView {
	/**
	 * Filled by ButterKnife.bind at the end of onFinishInflate; the other children are looked up
	 * by id directly.
	 */
	@BindView(R.id.attribution_reason) public FLTextView reasonTextField;

	private FLTextView subtitleTextField;
    private FLTextView bodyTextField;

    private ImageView retweetIcon;
    private FLStaticTextView retweetAuthorTextField;

    /**
     * Holds the original author's icon and label for layoutRow in onLayout. It is assigned only
     * when bind takes the reshare branch, and onLayout reads it only while both views are visible.
     */
    private List<View> retweetViews;
    /**
     * Non-null only when the bound item is a reshare of another item; bind then hides the body
     * text.
     */
    private FeedItem originalItem;
    /**
     * Created by bind only when more than one referrer has a usable avatar, otherwise null; the
     * start of each bind removes it from the layout.
     */
    private FacePileView facePile;
    /**
     * Set by bindSocialState for Flipboard items and never set back to false in this class; bind
     * reads it to drop the avatar in single-author sections.
     */
    private boolean flipboardItem;

	public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor there is no hosting activity, so activity stays null; anywhere else
        // the context must be a FlipboardActivity or the cast throws.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        extraViews = new ArrayList<>();
        // A tap anywhere on the strip opens the bound item's comments, except on social cards,
        // where the tap does nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!socialCard) {
                    SocialActions.openComments(boundItem, section, activity, "layout_button");
                }
            }
        });
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.attribution_avatar);
		captionView = (FLTextView) findViewById(R.id.attribution_title);
        mediaView = (FLMediaView) findViewById(R.id.attribution_service_icon);

		subtitleTextField = (FLTextView) findViewById(R.id.attribution_subtitle);
        bodyTextField = (FLTextView) findViewById(R.id.attribution_status_body);

        retweetIcon = (ImageView) findViewById(R.id.retweet_icon);
        retweetAuthorTextField = (FLStaticTextView) findViewById(R.id.attribution_retweet_author);

        ButterKnife.bind(this);
	}
	/**
	 * Read by bind, the tap handler and the share button: on a social card there is no comment
	 * button, no original-author row, a fully linkified body and a different share source.
	 */
	boolean socialCard;
	@Override
	public final void bind(final Section section, final FeedItem feedItem) {
		attachedItem = feedItem;
        this.section = section;
		this.setTag(feedItem);
        FeedSectionLink authorSectionLink;

        // The primary item supplies the author, icon, buttons and body, while feedItem keeps the
        // reason line, hide flags, face pile referrers and the comment button's tag.
        boundItem = feedItem.getPrimaryItem();
        // A rebind drops the previous item's face pile, buttons and original author before adding
        // its own.
        removeView(facePile);
        facePile = null;
        originalItem = null;
        retweetIcon.setVisibility(View.GONE);
        retweetAuthorTextField.setVisibility(View.GONE);
        for (View button : extraViews) {
            removeView(button);
        }
        extraViews.clear();
        // The reason line is set before the service check, so it can show even when everything
        // else below is skipped.
        CharSequence reasonText = SectionCoverHelper.getReasonAttribution(feedItem, section, "sectionLink", highlighted);
        if (TextUtils.isEmpty(reasonText)) {
            reasonTextField.setVisibility(View.GONE);
        } else {
            reasonTextField.setVisibility(View.VISIBLE);
            reasonTextField.setText(reasonText);
        }
        // An item without a service item, off a social card, keeps only the reason line; the else
        // branch at the end hides the avatar.
        if (feedItem.hasServiceItem() || socialCard) {

            FeedItem serviceItem = boundItem.findOriginal();
            ConfigService service = FlipboardManager.getInstance().getConfigService(boundItem.socialServiceName());

			boolean shouldShowFacePile = false;
            // Only status referrers with an author link and an avatar with a valid URL count, and
            // the loop stops at the second one. For example, referrers [status with avatar, link
            // share, status with avatar] reach a count of 2 at index 2 and show the pile, while a
            // single qualifying referrer keeps the single-author display.
            if (feedItem.hasReferredByItems()) {
				int facePileCount = 0;
                int count = feedItem.getReferredByItems().size();
                FeedItem referredByItem;
                for (int i = 0; i < count; i++) {
                    referredByItem = feedItem.getReferredByItems().get(i);
                    if (referredByItem.isStatus()) {
                        if (referredByItem.getAuthorSectionLink() != null && referredByItem.getAuthorImage() != null && referredByItem.getAuthorImage().hasValidUrl()) {
                            facePileCount++;
                        }
                    }
					if (facePileCount > 1) {
						shouldShowFacePile = true;
						break;
					}
                }
            }
			// The face pile takes the avatar's place, and the rest of this branch is skipped, so
			// no buttons, body or subtitle are set up for this item.
			if (shouldShowFacePile) {
				facePile = new FacePileView(getContext());
				facePile.setItems(feedItem.getReferredByItems());
				addView(facePile);
				iconView.setVisibility(View.GONE);

			} else {
				// set title to author
				captionView.setVisibility(View.VISIBLE);
				authorSectionLink = feedItem.getAuthorSectionLink();

				// The author link of feedItem is used only when feedItem is its own primary item.
				// Otherwise the primary item's author is shown, with an avatar placeholder and an
				// optional service icon.
				if (feedItem == boundItem && authorSectionLink != null) {
					captionView.setText(authorSectionLink.title);
					if (authorSectionLink.image != null) {
						iconView.setVisibility(View.VISIBLE);
						ImageManager.createBuilder(activity).circle().load(authorSectionLink.image).loadInto(iconView);
					} else {
						iconView.setVisibility(View.GONE);
					}
					mediaView.setVisibility(View.GONE);
				} else {
					// set title to sharer
					boolean itemIsFlipboard = boundItem.getService() != null && boundItem.getService().equals("flipboard");

                    // Display the original author only for content that was shared.
                    if (!socialCard && serviceItem != boundItem && !itemIsFlipboard) {
                        originalItem = serviceItem;
                        String retweetAuthorDisplayName = originalItem.getAuthorDisplayName();
                        if (!TextUtils.isEmpty(retweetAuthorDisplayName)) {
                            retweetAuthorTextField.setVisibility(View.VISIBLE);
                            retweetIcon.setVisibility(View.VISIBLE);
                            retweetAuthorTextField.setText(retweetAuthorDisplayName);
                        } else {
                            retweetAuthorTextField.setVisibility(View.GONE);
                            retweetIcon.setVisibility(View.GONE);
                        }
                        retweetViews = Arrays.asList(retweetIcon, retweetAuthorTextField);
                        service = FlipboardManager.getInstance().getConfigService(boundItem.socialServiceName());
                    }
					// When there is no author image, the default avatar is set directly; when
					// there is one, the same drawable serves as the placeholder while it loads.
					if (boundItem.getAuthorImage() != null && boundItem.getAuthorImage().getImage() != null) {
						ImageManager.createBuilder(activity).circle().load(boundItem.getAuthorImage().getImage()).placeholder(R.drawable.avatar_default).loadInto(iconView);
					} else {
						iconView.setImageResource(R.drawable.avatar_default);
					}

					captionView.setText(boundItem.getAuthorDisplayName());

					// service icon
					if (boundItem.getService() != null && !boundItem.getService().equals("googlereader") && !itemIsFlipboard && service != null && service.icon32URL != null) {
						ImageManager.createBuilder(getContext()).load(service.icon32URL).loadIntoMediaView(mediaView);
						mediaView.setVisibility(VISIBLE);
					} else {
						mediaView.setVisibility(View.GONE);
					}

				}

				// The avatar links to the author's section only when the link carries a remote id.
				final FeedSectionLink authorLink = boundItem.getAuthorSectionLink();
				if (authorLink != null && authorLink.remoteid != null) {
					iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Navigator.openSectionLink(getContext(), authorLink, "layout");
						}
					});
				}

				// like button
				if (boundItem.getCanLike()) {
					// Every bind inflates new buttons and records them in extraViews. The next
					// bind can then remove them, and onMeasure and onLayout place them in the
					// button row.
					likeButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
					likeButton.setId(R.id.attribution_like_button);
					addView(likeButton);
					extraViews.add(likeButton);
					likeButton.setTag(boundItem);
					likeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The like is toggled on the attached item, and bindSocialState then
							// refreshes the buttons' state.
							SocialActions.toggleLike(attachedItem, activity, section, "layout");
							bindSocialState();
						}
					});
				}
				// comment button
				if (boundItem.getCanReply() && !socialCard) {
					commentButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
					commentButton.setId(R.id.attribution_comment_button);
					addView(commentButton);
					extraViews.add(commentButton);
					// The comment button is tagged with feedItem, while the like button is tagged
					// with the primary item.
					commentButton.setTag(feedItem);
					commentButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SocialActions.openComments(boundItem, section, activity, "layout_button");
						}
					});
				}

				// share button
				if (boundItem.canShare(service)) {
					shareButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
					shareButton.setId(R.id.attribution_share_button);
					addView(shareButton);
					extraViews.add(shareButton);
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							SocialActions.shareWithLogin(activity, section, feedItem, socialCard ? "social_card" : "layout");
						}
					});
				}

				// Commentary counts are set only when a like or comment button can exist.
				if (boundItem.getCanReply() || boundItem.getCanLike()) {
					setCommentaryCounts(boundItem.getCommentary());
				}
	            String caption = boundItem.getPlainText();
	            // The body is hidden for reshares, for items that hide their caption, and for
	            // empty captions. A social card shows the full linkified text with an effectively
	            // unlimited line count, while other layouts show the plain text.
	            if (feedItem.getHideCaptionInAttribution() || originalItem != null || caption == null || caption.length() <= 0) {
	                bodyTextField.setVisibility(View.GONE);
	            } else {
	                if (socialCard) {
	                    bodyTextField.setMaxLines(100000);
	                    bodyTextField.setText(FeedTextUtil.linkifyTextWithTheme(caption, boundItem.getSectionLinks(),
	                            section, feedItem.getFlintAd(), "sectionLink", highlighted, null));
	                } else {
	                    bodyTextField.setText(caption);
	                }
	                bodyTextField.setVisibility(View.VISIBLE);
	            }

				CharSequence text = SectionCoverHelper.getMagazineAttribution(boundItem, section, "sectionLink", ContextCompat.getColor(getContext(), R.color.link_blue), highlighted, socialCard);
				if (TextUtils.isEmpty(text)) {
				    subtitleTextField.setVisibility(View.GONE);
	            } else {
	                subtitleTextField.setVisibility(View.VISIBLE);
	                subtitleTextField.setText(text);
	            }
				hasBoundState = false;
	            bindSocialState();

				// In single-author sections a Flipboard item loses its avatar, and also its
				// caption when there is no body. Otherwise the caption is hidden when the subtitle
				// repeats it. For example, caption "Ann" with subtitle "Ann in Travel" hides the
				// caption, and an empty caption always matches.
				if (section.isSingleAuthor() && !socialCard && flipboardItem) {
					iconView.setVisibility(View.GONE);
					if (bodyTextField.getVisibility() == View.GONE) {
						captionView.setVisibility(View.GONE);
					}
				} else if (subtitleTextField.getText().toString().startsWith(captionView.getText().toString())) {
					captionView.setVisibility(View.GONE);
				}
				// The hide-avatar flag is checked last, so it overrides every earlier choice that
				// made the avatar visible.
				if (feedItem.getHideAvatar()) {
					iconView.setVisibility(View.GONE);
				}
			}
        } else {
            iconView.setVisibility(View.GONE);
        }

	}

    @Override
    public void setInverted(boolean inverted) {
        // Only a real change re-runs bindSocialState and recolors the text spans; the background
        // selector is reapplied on every call.
        if (inverted != highlighted) {
            highlighted = inverted;
            bindSocialState();
            bodyTextField.setSpanColor(inverted);
            subtitleTextField.setSpanColor(inverted);
            reasonTextField.setSpanColor(inverted);
            if (facePile != null) {
                facePile.setInverted(inverted);
            }
        }
        setBackgroundResource(inverted ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
    }

    @Override
    protected final void bindSocialState() {
        // Flipboard items hide every extra button and set flipboardItem; for any bound item, the
        // body color follows the highlighted state.
        super.bindSocialState();
        if (boundItem != null) {
            if (boundItem.isFlipboardItem()) {
                for (View v : extraViews) {
                    v.setVisibility(View.GONE);
                }
                flipboardItem = true;
            }
            bodyTextField.setTextColor(ContextCompat.getColor(getContext(), highlighted ? R.color.text_white : R.color.text_black));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are taken from the specs whatever their mode, and the measured width is
        // always the full width.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = 0;


        if (iconView.getVisibility() != View.GONE) {
            measureExactly(iconView);
        }
        if (mediaView.getVisibility() != View.GONE) {
            measureExactly(mediaView);
        }


        // The text column is the width minus the avatar, the service icon, four spacings and two
        // service margins. For example, width 400, avatar 40, icon 16, spacing 8 and margin 4 give
        // 400 - 40 - 16 - 32 - 8 = 304.
        int midWidth = widthSize - iconView.getMeasuredWidth() - mediaView.getMeasuredWidth()
                - itemSpacing * 4 - serviceIconMargin * 2;
        if (facePile != null && facePile.getVisibility() != View.GONE) {
            facePile.measure(MeasureSpec.makeMeasureSpec(midWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measuredHeight += facePile.getMeasuredHeight();
        }

        if (captionView.getVisibility() != View.GONE) {
            captionView.measure(MeasureSpec.makeMeasureSpec(midWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            measuredHeight += captionView.getMeasuredHeight();
        }
		if (subtitleTextField.getVisibility() != View.GONE) {
			subtitleTextField.measure(MeasureSpec.makeMeasureSpec(midWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
			measuredHeight += subtitleTextField.getMeasuredHeight();
		}

        if (bodyTextField.getVisibility() != View.GONE) {
            // The body starts at the full width minus two spacings. If the caption or subtitle is
            // hidden, it sits beside the avatar and also loses the avatar width plus two spacings;
            // with both shown, it goes below the avatar and adds serviceIconMargin of height.
            int bodyWidth = widthSize - itemSpacing * 2;
            if (captionView.getVisibility() == View.GONE || subtitleTextField.getVisibility() == View.GONE) {
                bodyWidth -= iconView.getMeasuredWidth() + itemSpacing * 2;
            } else {
                measuredHeight += serviceIconMargin;
            }
            bodyTextField.measure(MeasureSpec.makeMeasureSpec(bodyWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            measuredHeight += bodyTextField.getMeasuredHeight();
        }

        if (retweetIcon.getVisibility() != View.GONE && retweetAuthorTextField.getVisibility() != View.GONE) {
            retweetIcon.measure(MeasureSpec.makeMeasureSpec(midWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            retweetAuthorTextField.measure(MeasureSpec.makeMeasureSpec(midWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            measuredHeight += Math.max(retweetAuthorTextField.getMeasuredHeight(), retweetIcon.getMeasuredHeight());
        }

        // The avatar sets a minimum: text stacked shorter than the avatar still takes the avatar's
        // height.
        if (iconView.getVisibility() != View.GONE) {
            measuredHeight = Math.max(iconView.getMeasuredHeight(), measuredHeight);
        }

        // The reason line spans the full width above everything else and adds one spacing below
        // it.
        if (reasonTextField.getVisibility() != View.GONE) {
            reasonTextField.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            measuredHeight += reasonTextField.getMeasuredHeight() + itemSpacing;
        }

        int buttonRowHeight = 0;
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.mini_button_height);
        // Buttons are measured at the fixed mini-button height. The row height is taken from the
        // last visible button, or is zero when none is visible.
        for (View v : extraViews) {
            if (v.getVisibility() != View.GONE) {
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                buttonRowHeight = v.getMeasuredHeight();
            }
        }
        // The total is the top spacing, the content and the button row, plus a bottom spacing only
        // when the caption, subtitle or avatar shows.
        setMeasuredDimension(widthSize, itemSpacing + measuredHeight + buttonRowHeight +
                (captionView.getVisibility() == View.VISIBLE || subtitleTextField.getVisibility() == View.VISIBLE ||
                        iconView.getVisibility() != View.GONE ? itemSpacing : 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemSpacing = this.itemSpacing;
        int leftMargin = itemSpacing;
        int topMargin = itemSpacing;

        int iconLeft = leftMargin;
        int iconRight = iconLeft + iconView.getMeasuredHeight();
        // The reason line is placed first, and everything else moves down by its height plus one
        // spacing.
        if (reasonTextField.getVisibility() != View.GONE) {
            reasonTextField.layout(itemSpacing, topMargin, reasonTextField.getMeasuredWidth() + itemSpacing,
                    topMargin + reasonTextField.getMeasuredHeight());
            topMargin += reasonTextField.getMeasuredHeight() + itemSpacing;
        }
        if (iconView.getVisibility() != GONE) {
            iconView.layout(iconLeft, topMargin, iconRight, topMargin + iconView.getMeasuredWidth());
        }
		if (facePile != null && facePile.getVisibility() != GONE) {
			facePile.layout(iconLeft, topMargin, iconLeft + facePile.getMeasuredWidth(), topMargin + facePile.getMeasuredHeight());
		}

        boolean buttonsHidden = true;
        for (View v : extraViews) {
            if (v.getVisibility() != GONE) {
                buttonsHidden = false;
                break;
            }
        }
        // With no buttons, body or retweet row, and only one of caption or subtitle shown, the
        // text is centered on the avatar. For example, avatar 40, caption 20 and subtitle 0 move
        // the top down by 20 - 10 - 0 = 10.
        if (buttonsHidden && iconView.getVisibility() != GONE &&
            (captionView.getVisibility() == GONE || subtitleTextField.getVisibility() == GONE) &&
                bodyTextField.getVisibility() == View.GONE && retweetIcon.getVisibility() == View.GONE) {
            topMargin += iconView.getMeasuredHeight() / 2 - captionView.getMeasuredHeight() / 2 -
                    subtitleTextField.getMeasuredHeight() / 2;
        }

        // The title column starts one spacing right of the avatar, or at the left spacing when
        // there is no avatar; the subtitle and the rows below align to it.
        int titleLeft = iconView.getVisibility() != GONE ? iconRight + itemSpacing: itemSpacing;
        int titleRight = titleLeft + captionView.getMeasuredWidth();
        int titleBottom = topMargin + captionView.getMeasuredHeight();
        captionView.layout(titleLeft, topMargin, titleRight, titleBottom);

        // The service icon sits right of the caption, centered on the caption's height; when it is
        // hidden, its right edge collapses to the caption's right edge.
        int mediaLeft = titleRight + serviceIconMargin;
        int mediaRight = mediaView.getVisibility() != GONE ? mediaLeft + mediaView.getMeasuredWidth() : titleRight;
        int mediaTopOffset = (captionView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2;
        mediaView.layout(mediaLeft, topMargin + mediaTopOffset, mediaRight, topMargin + mediaTopOffset + mediaView.getMeasuredHeight());

		if (subtitleTextField.getVisibility() != GONE) {
			int subtitleLeft = titleLeft;
			int subtitleTop = titleBottom;
			int subtitleRight = subtitleLeft + subtitleTextField.getMeasuredWidth();
			int subtitleBottom = subtitleTop + subtitleTextField.getMeasuredHeight();
			subtitleTextField.layout(subtitleLeft, subtitleTop, subtitleRight, subtitleBottom);
			titleBottom = subtitleBottom;
		}

		// Body text field
        int bodyTextTop = titleBottom;
        int bodyTextLeft = titleLeft;
        if (bodyTextField.getVisibility() != GONE) {
            // With both caption and subtitle shown, the body moves to the left margin and starts
            // at least serviceIconMargin below the avatar's bottom.
            if (captionView.getVisibility() != GONE && subtitleTextField.getVisibility() != GONE) {
                bodyTextLeft = leftMargin;
                bodyTextTop = Math.max(iconView.getBottom() + serviceIconMargin, bodyTextTop);
            }
            int bodyTextRight = bodyTextLeft + bodyTextField.getMeasuredWidth();
            int bodyTextBottom = bodyTextTop + bodyTextField.getMeasuredHeight();
            bodyTextField.layout(bodyTextLeft, bodyTextTop, bodyTextRight, bodyTextBottom);
            titleBottom = bodyTextBottom;
        }
        // Retweet/repost section
        topMargin = titleBottom;
        if (retweetIcon.getVisibility() != View.GONE && retweetAuthorTextField.getVisibility() != View.GONE) {
            // layoutRow's return value moves the button row down by the height of the retweet row.
            topMargin += layoutRow(titleLeft, topMargin, retweetViews);
        }

        // buttons
        topMargin = topMargin + serviceIconMargin;
        layoutRow(titleLeft, topMargin, extraViews);
    }
}
