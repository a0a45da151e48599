/*
 * Carries the toolbar height, which Flipmag2DetailView computes in dp and Flipmag2Bridge writes
 * into window.FLIPMAG_GLOBALS.
 */
package flipboard.gui.item;

import flipboard.base.BaseModel;

public class FlipmagGlobals extends BaseModel {
	public int toolbarHeight;

	public FlipmagGlobals(int toolbarHeight) {
		this.toolbarHeight = toolbarHeight;
	}
}
