/*
 * Describes how images tile a rectangular area. A LayoutType holds a fixed set of cells in
 * fractional coordinates, from one cell in SINGLE to four in QUAD. An ImageLayout pairs a list of
 * images with one layout, SINGLE by default. Cell lookup reads the layout directly, so the valid
 * indices follow the layout's panel count, not the image count.
 */
package flipboard.gui;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

public final class ImageLayout {
	final List<Image> images = new ArrayList();
	ImageLayout.LayoutType layout;

	public ImageLayout() {
		super();
		this.layout = ImageLayout.LayoutType.SINGLE;
	}

	public final int getImageCount() {
		return this.images.size();
	}

	public final ImageLayout.CellBounds getCellBounds(int index) {
		// An index at or past panelCount throws ArrayIndexOutOfBoundsException. For example, index
		// 1 fails under SINGLE even if two images are held.
		return this.layout.panels[index];
	}

	// Each panel is given as {x, y, width, height} in fractions of the whole area.
	enum LayoutType {
		SINGLE(new float[][]{{0f, 0f, 1f, 1f}}),
		DOUBLE_PORT(new float[]{0f, 0f, 0.5f, 1f}, new float[]{0.5f, 0f, 0.5f, 1f}),
		DOUBLE_LAND(new float[]{0f, 0f, 1f, 0.5f}, new float[]{0f, 0.5f, 1f, 0.5f}),
		TRIPLE_ONE_PORT_TWO_LAND(new float[]{0f, 0f, 0.5f, 1f}, new float[]{0.5f, 0f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f, 0.5f}),
		TRIPLE_ONE_LAND_TWO_PORT(new float[]{0f, 0f, 1f, 0.5f}, new float[]{0f, 0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f, 0.5f}),
		QUAD(new float[]{0f, 0f, 0.5f, 0.5f}, new float[]{0.5f, 0f, 0.5f, 0.5f}, new float[]{0f, 0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f, 0.5f});

		final int panelCount;
		final ImageLayout.CellBounds[] panels;

		/**
		 * Each float[] becomes one cell, in order. For example, DOUBLE_PORT yields a left cell at
		 * x 0 and a right cell at x 0.5, each half wide and full height.
		 */
		private LayoutType(float[]... bounds) {
			this.panelCount = bounds.length;
			this.panels = new ImageLayout.CellBounds[this.panelCount];
			int i = 0;
			while(i < this.panelCount) {
				float[] panel = bounds[i];
				this.panels[i] = new ImageLayout.CellBounds(panel[0], panel[1], panel[2], panel[3]);
				++i;
			}
		}
	}

	/**
	 * Values are fractions of the whole area, so a left of 0.5 in an 800 px area starts at 400 px.
	 */
	public static final class CellBounds {
		final float left;
		final float top;
		final float width;
		final float height;

		CellBounds(float x, float y, float width, float height) {
			super();
			this.left = x;
			this.top = y;
			this.width = width;
			this.height = height;
		}
	}

}
