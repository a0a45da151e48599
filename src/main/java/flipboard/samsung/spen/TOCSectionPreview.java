/*
 * Shows an enlarged preview of a table-of-contents section tile and reacts to taps and S Pen
 * hover. onTouchEvent stores the raw screen position of each touch. onClick fires afterwards
 * through the superclass click handling and tests that stored position against the view, its item
 * list and each item row. From that it either opens one item or opens the whole section.
 * onHoverEvent keeps isHovering up to date and reports the pen leaving through the SPenListener.
 * setAnchor must be called before setIsCoverStories for the provenance line to be filled in.
 */
package flipboard.samsung.spen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.gui.toc.CoverStoryTile;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.List;

public class TOCSectionPreview extends RelativeLayout implements View.OnClickListener {
	private static FlipLog log = FlipLog.getLogger("sectionpreview");
	public FLMediaView bkgdImage;
	public View gradientTop;
	public View gradientBottom;	
	public FLStaticTextView sectionTitle;
	public LinearLayout itemListLayout;
	public View anchor;
	public Section section; 
	public FLStaticTextView coverStoryProvenance;
	public View gradientBottomProvenance;
	public boolean isCoverStories;
	/**
	 * True while hover-move events land inside the preview; cleared only when an exit is reported
	 * to a registered hoverListener.
	 */
	public boolean isHovering = false;
    public SPenListener hoverListener;
    /**
     * Raw screen coordinates of the last touch event; onClick relies on them because the click
     * callback carries no position.
     */
    private float touchRawX;
    private float touchRawY;
	
	public TOCSectionPreview(Context context) {
		super(context);
	}
	
	public TOCSectionPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bkgdImage = (FLMediaView) findViewById(R.id.bkgd_image);
		itemListLayout = (LinearLayout) findViewById(R.id.item_list_layout);
	}
	
	public TOCSectionPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public View getAnchor() {
		return anchor;
	}

	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}	

	public void setSection(Section section) {
		this.section = section;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Child views exist only once inflation has finished, so every view field is looked up
		// here; sectionTitle is used right away and must be in the layout.
		bkgdImage = (FLMediaView) findViewById(R.id.bkgd_image);
		
		itemListLayout = (LinearLayout) findViewById(R.id.item_list_layout);
		sectionTitle = (FLStaticTextView) findViewById(R.id.section_title);
		// The tile title size is enlarged by half and truncated to whole pixels: a 20 px dimension
		// gives 30 px.
		float titleSize = getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size);
		sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (titleSize * 1.5f));
		
		gradientBottom = findViewById(R.id.gradient_bottom);
		gradientTop = findViewById(R.id.gradient_top);
		
		coverStoryProvenance = (FLStaticTextView) findViewById(R.id.coverStoryProvenance);
		
		gradientBottomProvenance = findViewById(R.id.gradient_bottom_provenance);
		
		// The view listens to its own clicks; which part was hit is worked out in onClick from the
		// stored touch position.
		setOnClickListener(this);
	}
	
	public void setSPenHoverListener(SPenListener listener) {
		hoverListener = listener;
	}
	
	/**
	 * Nothing happens unless the last touch fell inside this view. A touch in the item list is
	 * matched to a row by index, and row i maps to section.items at i. A touch elsewhere in the
	 * preview opens the whole section.
	 */
	@Override
	public void onClick(View v) {
		if (isTouchInside(this)) {
			if (isTouchInside(itemListLayout)) {				
				List<FeedItem> items = section.items;

				// Rows with no matching feed item are ignored, but the loop still stops at the
				// first row that contains the touch.
				for (int i = 0; i < itemListLayout.getChildCount(); i++) {
					View child = itemListLayout.getChildAt(i);
					if (isTouchInside(child)) {
						if (items.size() > i) {
							// Tablets open the detail view at the tapped item along with every
							// item id of the section; phones open the section with the tapped item
							// passed as an extra.
							if (FlipboardManager.getInstance().isTablet()) {
								FeedItem feedItem = items.get(i);
								String clickedItemId = null;
								// An album stands for its first sub item; an empty album leaves
								// clickedItemId null, so no activity is started.
								if (feedItem.isAlbum()) {
									if (feedItem.getItems() != null && !feedItem.getItems().isEmpty()) {
										feedItem = feedItem.getItems().get(0);
										clickedItemId = feedItem.getId();
									} else {
										log.error("Clicked a section preview item of type album but has no sub items");
									}
								} else {
									clickedItemId = feedItem.getId();
								}

								// Albums are flattened into their sub item ids, in order, and
								// empty albums add nothing. Example: items [A, album(B1, B2), C]
								// give [A, B1, B2, C].
								ArrayList<String> itemIds = new ArrayList<String>();
								for (FeedItem item : items) {
									if (item.isAlbum()) {
										if (item.getItems() != null && !item.getItems().isEmpty()) {
											for (FeedItem subItem: item.getItems()) {
												itemIds.add(subItem.getId());
											}
										}
									} else {
										itemIds.add(item.getId());
									}
								}

								if (!itemIds.isEmpty() && clickedItemId != null) {
									final Context context = getContext();
									Intent intent = Navigator.createDetailIntent(context, clickedItemId, section.tocSection.getRemoteid(),
											false, false, "toc");
									intent.putExtra("extra_item_ids", itemIds.toArray(new String[itemIds.size()]));
									context.startActivity(intent);
								}
							} else {
								final Context context = getContext();
								Intent intent = Navigator.createSectionIntent(context, section.tocSection.getRemoteid(),
										"toc");
								intent.putExtra("item", items.get(i).getId());
								context.startActivity(intent);
							}
						}
						break;
					}
				}
			} else {
				Navigator.openSection(getContext(), section, "toc");
			}
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Records every touch in raw screen coordinates for isTouchInside. The superclass then
        // handles the event so that clicks are recognised.
        this.touchRawX = event.getRawX();
        this.touchRawY = event.getRawY();

		//let the superclass recognise the click
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        boolean consumed = false;
        if(event.getAction() == MotionEvent.ACTION_HOVER_MOVE){

            //if we are still inside the component, continue without further processing
            boolean insidePreview = true;
            // A move reported at raw (0, 0) is treated as inside, so it never triggers an exit.
            if(event.getRawX()!=0 || event.getRawY()!=0){
                //work out whether this goes outside the preview
                int[] location = {0,0};
                this.getLocationOnScreen(location);
                insidePreview = event.getRawX() >= location[0] &&
                        event.getRawX() <= (location[0] + this.getWidth()) &&
                        event.getRawY() >= location[1] &&
                        event.getRawY() <= (location[1] + this.getHeight());
            }

            // Leaving the bounds is reported as an exit at once, without waiting for the system
            // hover-exit event, and the move is not consumed.
            if(!insidePreview){
                if(event.getRawX()==0 && event.getRawY()==0){
                    log.debug("Something terribly wrong with (0, 0) event");
                }
                //send calculated hover exit event
                if(hoverListener != null) {
                    log.debug(" Section Preview send calculated hover exit event at Section " + section.getDisplayTitle());
                    isHovering = false;
                    hoverListener.onSPenHoverExit(this);
                }
            }else{
                log.debug("TOCSectionPreview.onHoverEvent hover inside TOCSectionPreview");
                isHovering = true;
                consumed = true;
            }

        }else if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
            if(hoverListener != null) {
                log.debug(" Section Preview send hover exit event at Section " + section.getDisplayTitle());
                isHovering = false;
                hoverListener.onSPenHoverExit(this);
            }
            // A hover exit is consumed even when no listener is registered; enter events are only
            // logged and not consumed.
            consumed = true;
        }else if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER){
            log.debug(" Section Preview send hover enter event at SectionPreview");
        }
        return consumed;
    }
	
	/**
	 * Bounds are inclusive on all four edges: a view at screen x 100 with width 50 accepts touch x
	 * from 100 through 150. Before any touch, both stored coordinates are 0.
	 */
	private boolean isTouchInside(View view) {
		int[] location = {0, 0};
		view.getLocationOnScreen(location);

		return touchRawX >= location[0] && touchRawX <= (location[0] + view.getWidth()) &&
				touchRawY >= location[1] && touchRawY <= (location[1] + view.getHeight());
	}

	public static void fadeIn(View view) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		// Keeps the starting alpha of 0 applied before the animation begins.
		anim.setFillBefore(true);
		view.startAnimation(anim);
	}

	public static void fadeOut(View view, int duration) {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(duration);
		// Keeps the view drawn transparent after the fade ends; its visibility is not changed.
		anim.setFillAfter(true);

		view.startAnimation(anim);
	}
	
	/**
	 * Needs onFinishInflate to have run, since sectionTitle is used; passing false stores the flag
	 * but undoes nothing an earlier true set.
	 */
	public void setIsCoverStories(boolean isCoverStories) {
		this.isCoverStories = isCoverStories;
		
		if (isCoverStories) {

			float titleSize = getResources().getDimensionPixelSize(R.dimen.cover_stories_title_size);
			sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (titleSize * 1.5f));

			// 15 dp converted to pixels with the screen density, e.g. 30 px at density 2.0, and
			// applied on all four sides.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			sectionTitle.setPadding(padding, padding, padding, padding);

			// The provenance text is copied from the anchor tile, so only a CoverStoryTile anchor
			// shows it together with its gradient.
			if (anchor instanceof CoverStoryTile) {

				CoverStoryTile coverStoryTile = (CoverStoryTile) anchor;
				coverStoryProvenance.setText(coverStoryTile.getCoverStoryProvenanceView().getText());
				coverStoryProvenance.setVisibility(View.VISIBLE);

				titleSize = getResources().getDimensionPixelSize(R.dimen.cover_stories_provenance_size);
				coverStoryProvenance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (titleSize * 1.5f));
				
				gradientBottomProvenance.setVisibility(View.VISIBLE);
			}
		}
	}

	public static final class ItemSummary {
		public String title;
		public String author;
		public long dateCreated;
		
		public ItemSummary(FeedItem item) {
			title = SectionCoverHelper.pickTitle(item);
			dateCreated = item.getDateCreated();
			author = item.getPrimaryItem().getAuthorDisplayName();
			// The author falls back from the primary item to the item itself, then to the item's
			// source label.
			if (author == null) {
				author = item.getAuthorDisplayName();
			}
			if (author == null) {
				author = SectionCoverHelper.getSourceLabel(item);
			}
		}
	}
}
