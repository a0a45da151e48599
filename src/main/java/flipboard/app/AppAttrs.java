/*
 * Holds hand-built attribute id arrays for custom views, filled once in a static initializer when
 * Styleable is first loaded. A view passes one array to obtainStyledAttributes and reads the
 * resulting TypedArray by the indices listed above each field, so the javadoc index lists and the
 * element order in the initializer must agree.
 */
package flipboard.app;

/**
 * Styleable arrays of the app's own views, read by index through obtainStyledAttributes. Each
 * array lists its attributes in ascending id order (res/values/public.xml pins the ids so), which
 * is the order obtainStyledAttributes needs; the callers read them by position in the array.
 */
public final class AppAttrs {
	public static final class Styleable {
		/** 0 showDate */
		public static final int[] AttributionSmall;
		/** 0 indicatorType, 1 startRatio, 2 endRatio, 3 carouselMargin */
		public static final int[] CarouselView;
		/** 0 helpSectionId */
		public static final int[] FLCheckBoxPreference;
		/** 0 useInputStyle, 1 showClearButton, 2 showUnderline */
		public static final int[] FLEditText;
		/** 0 autoPlay, 1 cropToFit, 2 looping, 3 muted */
		public static final int[] FLFlippableVideoView;
		/** 0 helpSectionId */
		public static final int[] FLPreference;
		/** 0 fontWeightName */
		public static final int[] FLTextView;
		/**
		 * 0 toolbarFlags, 1 dividerColor, 2 showDivider, 3 dividerInset, 4 showNavigationIcon,
		 * 5 inverted, 6 showUpLink, 7 useGrayIcons, 8 toolbarTitle
		 */
		public static final int[] FLToolbar;
		/** 0 fixedMaxHeight, 1 fixedMaxWidth, 2 aspectRatio */
		public static final int[] FixedAspectRatioFrameLayout;
		/**
		 * 0 iconTextSize, 1 iconTextColor, 2 buttonIcon, 3 buttonText, 4 buttonAllCaps,
		 * 5 buttonTintColor, 6 centerIconAndText, 7 buttonFontName, 8 iconTintColor
		 */
		public static final int[] IconButton;
		/** 0 panningSrc, 1 animationSpeed, 2 useHardwareLayer */
		public static final int[] PanningImageView;
		/** 0 tagTextSize, 1 borderWhiteBackground, 2 solidBackground, 3 borderGrayBackground */
		public static final int[] TopicTagView;

		static {
			// The order of each array here is the order of the index comments; inserting an
			// attribute in the middle shifts every later index, so a read of FLToolbar's
			// toolbarTitle at index 8 would then return a different attribute.
			AttributionSmall = new int[]{R.attr.showDate};
			CarouselView = new int[]{R.attr.indicatorType, R.attr.startRatio, R.attr.endRatio, R.attr.carouselMargin};
			// FLCheckBoxPreference and FLPreference are separate arrays holding the same single
			// attribute, so both preference types read helpSectionId at index 0 of their own
			// TypedArray.
			FLCheckBoxPreference = new int[]{R.attr.helpSectionId};
			FLEditText = new int[]{R.attr.useInputStyle, R.attr.showClearButton, R.attr.showUnderline};
			FLFlippableVideoView = new int[]{R.attr.autoPlay, R.attr.cropToFit, R.attr.looping, R.attr.muted};
			FLPreference = new int[]{R.attr.helpSectionId};
			FLTextView = new int[]{R.attr.fontWeightName};
			FLToolbar = new int[]{R.attr.toolbarFlags, R.attr.dividerColor, R.attr.showDivider, R.attr.dividerInset,
					R.attr.showNavigationIcon, R.attr.inverted, R.attr.showUpLink, R.attr.useGrayIcons, R.attr.toolbarTitle};
			FixedAspectRatioFrameLayout = new int[]{R.attr.fixedMaxHeight, R.attr.fixedMaxWidth, R.attr.aspectRatio};
			// IconButton has nine entries, indices 0 to 8, so iconTintColor, the last one, is read
			// at index 8.
			IconButton = new int[]{R.attr.iconTextSize, R.attr.iconTextColor, R.attr.buttonIcon, R.attr.buttonText,
					R.attr.buttonAllCaps, R.attr.buttonTintColor, R.attr.centerIconAndText, R.attr.buttonFontName, R.attr.iconTintColor};
			PanningImageView = new int[]{R.attr.panningSrc, R.attr.animationSpeed, R.attr.useHardwareLayer};
			TopicTagView = new int[]{R.attr.tagTextSize, R.attr.borderWhiteBackground, R.attr.solidBackground, R.attr.borderGrayBackground};
		}
	}
}
