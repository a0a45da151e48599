/*
 * Lays out a row of ad call-to-action buttons over a full-size gradient background. setButtons
 * rebuilds the buttons from an ad's button info and wires each click to ad tracking, then to
 * either video playback or the ad's click URL. setVideoInfo supplies the ad and video info that
 * those click handlers read when a button is tapped. onMeasure makes all buttons the same size,
 * onLayout centres them as a group, and dispatchDraw outlines each button in its color beneath the
 * children.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.Ad;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;
import flipboard.util.VideoLauncher;

import java.util.ArrayList;
import java.util.List;

public class AdButtonGroup extends ViewGroup {
    /**
     * buttonViews and buttonColors are parallel lists: the color at index i outlines the view at
     * index i. setButtons keeps them in step.
     */
    private final List<View> buttonViews = new ArrayList<>(2);
    private final List<Integer> buttonColors = new ArrayList<>(2);
    private final Paint strokePaint;
    private final RectF rect = new RectF();
    private final int cornerRadius;
    private final int gapWidth;
    /**
     * Added in the constructor as the first child; setButtons removes only the buttons, so it
     * stays across rebuilds.
     */
    private final View gradientView;

    Ad ad;
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context) {
        this(context, null);
    }

    public AdButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdButtonGroup(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
        gapWidth = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);

        gradientView = new View(context);
        gradientView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gradientView.setBackgroundResource(R.drawable.gradient_ad_buttons);
        addView(gradientView);
    }

    /**
     * Stores the ad that the click handlers pass to tracking and URL handling, along with its
     * video info. It is read at click time, so calling it after setButtons still takes effect.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The group takes the full spec size, and the gradient is measured to that full size,
        // ignoring padding.
        setMeasuredDimension(availableWidth, availableHeight);

        int widthSpec;
        int heightSpec;

        if (gradientView.getVisibility() != GONE) {
            gradientView.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
            );
        }

        int numButtons = buttonViews.size();
        if (numButtons > 0) {
            // divide width equally with the gap between each button
            int totalGapWidth = (numButtons - 1) * gapWidth;
            // Upper bound for each button. For example, width 320 with no padding, 2 buttons and a
            // gap of 10 give (320 - 10) / 2 = 155.
            int maxButtonWidth = (availableWidth - getPaddingLeft() - getPaddingRight() - totalGapWidth) / numButtons;
            int buttonWidthSpec = MeasureSpec.makeMeasureSpec(maxButtonWidth, MeasureSpec.AT_MOST);
            int buttonHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);

            int maxButtonWidthUsed = 0;
            int maxButtonHeightUsed = 0;
            for (View buttonView : buttonViews) {
                buttonView.measure(buttonWidthSpec, buttonHeightSpec);
                maxButtonWidthUsed = Math.max(maxButtonWidthUsed, buttonView.getMeasuredWidth());
                maxButtonHeightUsed = Math.max(maxButtonHeightUsed, buttonView.getMeasuredHeight());
            }

            // make sure the buttons are the same size
            widthSpec = MeasureSpec.makeMeasureSpec(maxButtonWidthUsed, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(maxButtonHeightUsed, MeasureSpec.EXACTLY);
            for (View buttonView : buttonViews) {
                buttonView.measure(widthSpec, heightSpec);
            }
        }


    }

    @Override
    protected void onLayout(final boolean changed, int l, int t, int r, int b) {
        if (gradientView.getVisibility() != GONE) {
            gradientView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        int numButtons = buttonViews.size();
        if (numButtons > 0) {
            int heightAvailable = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int widthAvailable = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

            // calculate group width
            int totalWidth = 0;
            for (View v : buttonViews) {
                totalWidth += v.getMeasuredWidth();
            }
            int totalGap = gapWidth * (numButtons - 1);
            totalWidth += totalGap;

            // center group horizontally
            int x = getPaddingLeft() + (widthAvailable - totalWidth) / 2;
            for (View v : buttonViews) {
                int height = v.getMeasuredHeight();
                int y = (heightAvailable - height) / 2;
                v.layout(x, y, x + v.getMeasuredWidth(), y + height);
                x += v.getMeasuredWidth() + gapWidth;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int i = 0;
        for (View buttonView : buttonViews) {
            // setAlpha must follow setColor, because setColor replaces the alpha. The outline is
            // opaque while its button is pressed and half transparent otherwise. It is drawn
            // before super.dispatchDraw, so the button content paints over it.
            strokePaint.setColor(buttonColors.get(i++));
            strokePaint.setAlpha(buttonView.isPressed() ? 255 : 128);
            rect.set(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Removes the old buttons and clears both lists before building new ones. Null info or a null
     * button list leaves no buttons.
     */
    public final synchronized void setButtons(Section section, Ad.ButtonInfo info, final List<String> trackingUrls) {
        for (View buttonView : buttonViews) {
            removeView(buttonView);
        }
        buttonViews.clear();
        buttonColors.clear();

        // The gradient stays hidden unless button info is present and its disable_gradient flag is
        // false.
        boolean disableGradient = true;
        if (info != null && info.buttons != null) {
            AdManager.log.debug("ad has buttons: %s", info);
            for (final Ad.Button button : info.buttons) {
                View v = View.inflate(getContext(), R.layout.ad_button, null);
                FLMediaView imageView = (FLMediaView) v.findViewById(R.id.image);
                FLStaticTextView textTextView = (FLStaticTextView) v.findViewById(R.id.text);

                if (button.icon_url != null) {
                    ImageManager.createBuilder(getContext()).load(button.icon_url).loadIntoMediaView(imageView);
                } else {
                    imageView.setVisibility(GONE);
                }
                int color = button.getColor();
                // The text uses the button color's RGB, always fully opaque.
                textTextView.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                textTextView.setText(button.text);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click is tracked first. The video path is taken only when the button
                        // supports video and video info is set, and the video plays only if it has
                        // a URL. Otherwise the click URL is handled.
                        AdManager.trackAdClick(button.click_value, trackingUrls, ad);

                        if (button.video_supported && videoInfo != null) {
                            if (videoInfo.url != null) {
                                VideoLauncher.playAdVideo(getContext(), videoInfo, section);
                            }
                        } else {
                            // The context must be a FlipboardActivity, or this cast throws.
                            AdManager.handleAdClickUrl(((FlipboardActivity) getContext()), section, ad, button.click_url);
                        }

                    }
                });

                // selector drawable
                StateListDrawable bg = new StateListDrawable();
                // The pressed background is a rounded fill of the button color at alpha 50, with
                // corners matching the outline. Only the pressed state is given, so an unpressed
                // button draws no background.
                float r = cornerRadius;
                ShapeDrawable pressedShape = new ShapeDrawable(new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
                pressedShape.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
                pressedShape.getPaint().setStyle(Paint.Style.FILL);
                bg.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
                v.setBackground(bg);

                buttonViews.add(v);
                // The raw color is stored here; dispatchDraw replaces its alpha when drawing the
                // outline.
                buttonColors.add(button.getColor());
                addView(v);
            }
            disableGradient = info.disable_gradient;
        }
        gradientView.setVisibility(disableGradient ? GONE : VISIBLE);
    }


}
