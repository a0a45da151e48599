/*
 * Supplies the pages of a carousel ViewPager, one per ConfigSection in the list given at
 * construction. instantiateItem takes a pooled page view or inflates and styles a new one, and
 * caches that view's ViewHolder in its tag. It then binds the section's text, gradient visibility,
 * image and click handler for that position. destroyItem hands the page back to the pool and
 * detaches it, so a later instantiateItem can reuse it and repeat only the binding step. The pool
 * is created with the section count as one of its arguments.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.List;

public final class CarouselCardPagerAdapter extends PagerAdapter {

    /**
     * Used for inflation, resources, image loading and starting the section activity from the
     * click handler.
     */
    Context context;
    private LayoutInflater inflater;
    private List<ConfigSection> sections;
    /**
     * Pool of detached page views, all stored under the single key ViewHolder.class.
     */
    private ObjectPool<Class> viewPool;

    public CarouselCardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewPool = new ObjectPool<>(1, sections.size());
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object is the root view itself, because instantiateItem returns the view, so an
        // identity check is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A null result means no released view is available, so a fresh one is inflated and
        // styled. A pooled view already carries that styling and its ViewHolder tag.
        View view = viewPool.obtain(ViewHolder.class, View.class);
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.content_drawer_brick_item, container, false);
            viewHolder = new ViewHolder(view);

            // Text sizes, title margins, typeface and image size do not depend on the section, so
            // they are set once per inflated view. The section data below is bound for both new
            // and reused views.
            viewHolder.carouselCardSubheadTextView.setTextSizeDp(TypedValue.COMPLEX_UNIT_SP, 16);
            viewHolder.carouselCardTitleTextView.setTextSizeDp(TypedValue.COMPLEX_UNIT_SP, 25);
            final int spacing = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_brick_padding_top);
            final int spacingTopTitle = ScreenUtil.dpToPx(context, 8);
            // The title gets the brick padding on its left and right, an 8dp top gap and no bottom
            // margin. The cast assumes the title's parent is a RelativeLayout.
            RelativeLayout.LayoutParams brickTitleLayoutParams = (RelativeLayout.LayoutParams) viewHolder.carouselCardTitleTextView.getLayoutParams();
            brickTitleLayoutParams.setMargins(spacing, spacingTopTitle, spacing, 0);
            viewHolder.carouselCardTitleTextView.setLayoutParams(brickTitleLayoutParams);
            final Typeface boldSerifTypeface = FlipboardManager.getInstance().getBoldSerifTypeface();
            viewHolder.carouselCardTitleTextView.setTypeface(boldSerifTypeface);

            viewHolder.carouselCardImageView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            viewHolder.carouselCardImageView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            // The else branch reads this holder back when the view comes from the pool.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final ConfigSection configSection = sections.get(position);

        viewHolder.carouselCardSubheadTextView.setText(configSection.subhead);
        viewHolder.carouselCardTitleTextView.setText(configSection.getTitle());
        // The gradient is shown when either author or title display is enabled on the brick. When
        // both are off it is set to GONE.
        final boolean showAuthorOrTitle = configSection.brick.showAuthor || configSection.brick.showTitle;
        ScreenUtil.setVisibility(viewHolder.gradient, showAuthorOrTitle ? View.VISIBLE : View.GONE);

        final FLMediaView imageView = viewHolder.carouselCardImageView;
        // The light gray placeholder shows until the brick image has loaded into the media view.
        ImageManager
                .createBuilder(context)
                .load(configSection.brick.getImageURL())
                .placeholder(R.drawable.light_gray_box)
                .loadIntoMediaView(imageView);
        // A new listener is set on each bind and captures this position's configSection, so a
        // reused view opens the section it now shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Section section = Section.fromConfigSection(configSection);
                final String sectionId = section.tocSection.getRemoteid();
                // The section is added to the current user only when no section with the same
                // remote id is found, so repeated taps add it at most once before opening it.
                if (FlipboardManager.getInstance().getCurrentUser().findSection(sectionId) == null) {
                    FlipboardManager.getInstance().getCurrentUser().addSection(section);
                }

                final Intent intentSection = Navigator.createSectionPageIntent(context, sectionId, "spotlight");
                context.startActivity(intentSection);
            }
        });
        imageView.setTag(configSection);
        // The view is attached to the container before it is returned, because the returned view
        // is also the page object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it can be pooled and cast to
        // View for removal.
        viewPool.release(ViewHolder.class, object);
        container.removeView((View) object);
    }

    /**
     * Holds the card's child views, which ButterKnife.bind fills from the ids in the annotations.
     */
    static class ViewHolder {
        @BindView(R.id.brickImage)
        FLMediaView carouselCardImageView;
        @BindView(R.id.brickTitle)
        FLStaticTextView carouselCardTitleTextView;
        @BindView(R.id.brickAuthor)
        FLStaticTextView carouselCardSubheadTextView;
        @BindView(R.id.brick_gradient)
        View gradient;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
