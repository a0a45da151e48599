// Stand-in for com.avatar.tiles.LetterTile, a library no registry here serves (its origin is
// unknown). Written from its caller (flipboard/gui/section/SectionCoverHelper.java): a Drawable
// that draws a letter (white, centred, in the configured font) on a round rect of a colour,
// sized by the configured width and height.
package com.avatar.tiles;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class LetterTile extends Drawable {

    public static ShapeBuilder builder() {
        return new ShapeBuilder();
    }

    /** Sizes and font of the tiles a ShapeBuilder makes. */
    public static final class ConfigBuilder {
        private final ShapeBuilder shapeBuilder;

        private ConfigBuilder(ShapeBuilder shapeBuilder) {
            this.shapeBuilder = shapeBuilder;
        }

        public ConfigBuilder width(int width) {
            shapeBuilder.width = width;
            return this;
        }

        public ConfigBuilder height(int height) {
            shapeBuilder.height = height;
            return this;
        }

        public ConfigBuilder useFont(Typeface font) {
            shapeBuilder.font = font;
            return this;
        }

        public ShapeBuilder endConfig() {
            return shapeBuilder;
        }
    }

    /** Makes tiles of one configuration. */
    public static final class ShapeBuilder {
        private int width = -1;
        private int height = -1;
        private Typeface font = Typeface.DEFAULT;

        private ShapeBuilder() {
        }

        public ConfigBuilder beginConfig() {
            return new ConfigBuilder(this);
        }

        /**
         * A tile with the text on a rect of the colour whose corners have the given radius (half
         * the size makes a circle).
         */
        public LetterTile buildRoundRect(String text, int color, int radius) {
            return new LetterTile(text, color, radius, width, height, font);
        }
    }

    private final String text;
    private final float radius;
    private final int width;
    private final int height;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private LetterTile(String text, int color, int radius, int width, int height, Typeface font) {
        this.text = text;
        this.radius = radius;
        this.width = width;
        this.height = height;
        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds);
        canvas.drawRoundRect(rect, radius, radius, shapePaint);

        // The letter is half the tile's smaller side, centred both ways.
        int w = width < 0 ? bounds.width() : width;
        int h = height < 0 ? bounds.height() : height;
        textPaint.setTextSize(Math.min(w, h) / 2f);
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
