/*
 * Shows a debug list of every template in SectionPageTemplates. Each item shows the template's
 * name, its description, and a drawn preview of its areas as numbered colored boxes. On tablets
 * the list becomes a two-column grid, and each item gets a second preview for the other
 * orientation. One adapter both builds the item views and handles taps. A tap pushes a fragment
 * onto the back stack that shows the template's pretty-printed string form. The nested preview
 * view scales each area's geometry to its own measured size.
 */
package flipboard.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;

import java.util.List;

public class DebugLayoutActivity extends FlipboardActivity {

    /**
     * Pixel size of item_space, read in onCreate before any item view is built. It is used as the
     * left margin between the two previews on tablets.
     */
    int itemSpace;

    @Override
    protected void onCreate(Bundle inState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.DebugLayoutActivity");
        super.onCreate(inState);

        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        setContentView(R.layout.settings_screen);

        // A second, detached copy of the same layout is inflated here. It is adjusted below and
        // then becomes the content view at the end of onCreate.
        ViewGroup contentView = (ViewGroup) View.inflate(this, R.layout.settings_screen, null);

        TemplateListAdapter settingsListAdapter = new TemplateListAdapter();
        if (FlipboardManager.getInstance().isTablet()) {
            // On tablets the layout's list view is removed, and a two-column GridView is appended
            // to the root in its place. The grid uses the same adapter for both data and clicks.
            contentView.removeView(contentView.findViewById(R.id.settings_listview));
            GridView gridView = new GridView(this);
            gridView.setAdapter(settingsListAdapter);
            gridView.setNumColumns(2);
            gridView.setOnItemClickListener(settingsListAdapter);
            contentView.addView(gridView);
        } else {
            ListView listView = (ListView) contentView.findViewById(R.id.settings_listview);
            listView.setAdapter(settingsListAdapter);
            listView.setOnItemClickListener(settingsListAdapter);
        }
        getToolbar().setTitle("Layout templates");
        setContentView(contentView);
    }


    /**
     * Adapter over the shared template list, where each item's id is its position. It also acts as
     * the click listener and opens a detail fragment for the tapped template.
     */
    final class TemplateListAdapter extends BaseAdapter implements ListView.OnItemClickListener {

        List<SectionPageTemplate> templates;

        TemplateListAdapter() {
            // Keeps a reference to SectionPageTemplates.templates, so getCount and getItem read
            // that list as it stands at each call.
            templates = SectionPageTemplates.templates;
        }

        @Override
        public final Object getItem(int position) {
            return getTemplate(position);
        }

        @Override
        public final int getCount() {
            return templates.size();
        }

        private SectionPageTemplate getTemplate(int position) {
            return templates.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            SectionPageTemplate template = getTemplate(position);

            // Every call builds a new item view. It is a padded vertical column holding the name,
            // the description and a horizontal row of previews.
            LinearLayout itemLayout = new LinearLayout(DebugLayoutActivity.this);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.item_space_extra);
            itemLayout.setPadding(padding, padding, padding, padding);

            FLStaticTextView titleView = new FLStaticTextView(DebugLayoutActivity.this);
            titleView.setText("Name: " + template.getName());
            itemLayout.addView(titleView);

            FLStaticTextView descriptionView = new FLStaticTextView(DebugLayoutActivity.this);
            descriptionView.setText("Description: " + template.getDescription());
            itemLayout.addView(descriptionView);

            LinearLayout previewLayout = new LinearLayout(DebugLayoutActivity.this);
            previewLayout.setOrientation(LinearLayout.HORIZONTAL);
            previewLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weights splits the row by weight. On tablets the landscape-flag preview
            // gets 10/25 = 40% of the width and the portrait one 60%, minus itemSpace. On phones
            // the single preview takes the full width.
            LinearLayout.LayoutParams landscapePreviewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10);
            previewLayout.addView(new SectionPagePreview(DebugLayoutActivity.this, template, true), landscapePreviewParams);
            if (FlipboardManager.getInstance().isTablet()) {
                LinearLayout.LayoutParams portraitPreviewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15);
                portraitPreviewParams.leftMargin = itemSpace;
                previewLayout.addView(new SectionPagePreview(DebugLayoutActivity.this, template, false), portraitPreviewParams);
            }
            itemLayout.addView(previewLayout);

            return itemLayout;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            final SectionPageTemplate template = getTemplate(position);
            // Fragment that shows the template's toString output, pretty-printed, on a light
            // background. It is added over android.R.id.content with a back-stack entry, so Back
            // removes it and returns to the list.
            LifecycleFragment fragment = new LifecycleFragment() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    FLStaticTextView text = new FLStaticTextView(inflater.getContext());
                    text.setBackgroundResource(R.color.background_light);
                    text.setText(StringUtil.prettyPrint(template.toString()));
                    return text;
                }
            };
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Draws one template layout scaled to the view's size: a gray backdrop, then each area as a
     * colored rectangle labeled with its index starting at 1.
     */
    private final class SectionPagePreview extends View {
        /**
         * Shared by the backdrop, the area fills and the labels. Its color is set again before
         * each kind of drawing.
         */
        Paint paint = new Paint();
        private final boolean landscape;
        private final SectionPageTemplate template;

        public SectionPagePreview(Context context, SectionPageTemplate template, boolean landscape) {
            super(context);
            this.template = template;
            this.landscape = landscape;

            // draw numbers on the preview
            paint.setTextSize(32 * getResources().getDisplayMetrics().density);
            // The text size is 32 density-independent units converted to pixels, for example 64 px
            // at density 2. The typeface and ScreenUtil.scalePaint are then applied on top.
            paint.setTypeface(handler.getBoldTypeface());
            ScreenUtil.scalePaint(paint);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the spec's size is used, whatever its mode. The height is derived from that
            // width.
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int w = ScreenUtil.getScreenWidth();
            int h = ScreenUtil.getScreenHeight();
            // Long side over short side, so the ratio is at least 1 whatever the device's
            // rotation. For example, a 1080x1920 screen gives about 1.78.
            float aspectRatio = (float) Math.max(w, h) / Math.min(w, h);

            if (landscape) {
                // With the landscape flag the box is taller than wide: width 400 gives height 711.
                // Without it, the same width gives 225.
                setMeasuredDimension(width, (int) (width * aspectRatio));
            } else {
                setMeasuredDimension(width, (int) (width / aspectRatio));
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            int contentWidth = getWidth();
            int contentHeight = getHeight();

            // draw a gray underlay behind the areas
            paint.setColor(Color.GRAY);
            canvas.drawRect(0, 0, contentWidth, contentHeight, paint);

            // Counts the areas drawn so far. It picks each area's color and gives its 1-based
            // label.
            int i = 0;
            List<SectionPageTemplate.Area> areas = template.getAreas(landscape);
            for (SectionPageTemplate.Area area : areas) {
                // Area geometry is multiplied by the view size, so the values act as fractions of
                // the page. For example, x 0.5 on a 400 px width places the area at 200 px.
                float x = area.getX(landscape) * contentWidth;
                float y = area.getY(landscape) * contentHeight;
                float width = area.getWidth(landscape) * contentWidth;
                float height = area.getHeight(landscape) * contentHeight;

                // Colors cycle red, green, blue through each group of three areas, with intensity
                // v = (i/3)*60 % 128 + 128. Areas 0-2 get 128, 3-5 get 188, 6-8 get 248, and 9-11
                // get 180. v always stays within 128-255.
                int v = (i / 3) * 60 % 128 + 128;
                int color;
                switch (i % 3) {
                    case 0:
                        color = Color.rgb(v, 0, 0);
                        break;
                    case 1:
                        color = Color.rgb(0, v, 0);
                        break;
                    default:
                        color = Color.rgb(0, 0, v);
                        break;
                }

                paint.setColor(color);
                // The 2 px inset on every side leaves a gray gap between neighbouring areas, so
                // their edges stay visible.
                canvas.drawRect(x + 2, y + 2, x + width - 2, y + height - 2, paint);

                paint.setColor(Color.WHITE);
                // The pre-increment makes labels start at 1 and advances the counter for the next
                // area's color.
                String number = String.valueOf(++i);
                // The label is centered horizontally using its measured width. The baseline sits
                // half a text size below the area's center, which roughly centers the text
                // vertically.
                canvas.drawText(number, x + width / 2 - paint.measureText(number) / 2, y + height / 2 + paint.getTextSize() / 2, paint);
            }

            super.onDraw(canvas);
        }
    }

    @Override
    public final String getScreenName() {
        return "debug_layout";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.DebugLayoutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.DebugLayoutActivity");
        super.onStart();
    }
}
