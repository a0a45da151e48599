/*
 * Holds styleable tables: each int array lists attribute resource ids, and each index constant
 * gives one attribute's position within its array, as used when reading a TypedArray obtained with
 * that array.
 */
package flipboard.gui;

public final class Attrs {
	public static final class Styleable {
		public static final int FLChameleonImageView_checkedColor;
		public static final int FLChameleonImageView_checkedPressedColor;
		public static final int FLChameleonImageView_defaultColor;
		public static final int FLChameleonImageView_pressedColor;
		public static final int FLChameleonImageView_singleState;
		/**
		 * The RecyclerView indices 0 through 5 map one to one onto the six entries of the
		 * RecyclerView array. The FLChameleonImageView indices 0 through 4 map onto its five
		 * entries. A constant and its array must change together.
		 */
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 2;
		public static final int RecyclerView_reverseLayout = 3;
		public static final int RecyclerView_spanCount = 4;
		public static final int RecyclerView_stackFromEnd = 5;
		public static final int[] FLChameleonImageView;
		public static final int[] RecyclerView;

		static {
			FLChameleonImageView_checkedColor = 0;
			FLChameleonImageView_checkedPressedColor = 1;
			FLChameleonImageView_defaultColor = 2;
			FLChameleonImageView_pressedColor = 3;
			FLChameleonImageView_singleState = 4;
			FLChameleonImageView = new int[]{2130968662, 2130968663, 2130968758, 2130969019, 2130969055};
			RecyclerView = new int[]{16842948, 16842993, 2130968893, 2130969030, 2130969057, 2130969063};
		}
	}

}
