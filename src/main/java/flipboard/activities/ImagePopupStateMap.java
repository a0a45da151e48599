package flipboard.activities;

// Maps popup states to the case indices of a switch over them.
public final class ImagePopupStateMap {
    public static final int[] STATE_CASE_INDICES = new int[ImagePopupActivity.ImagePopup.State.values().length];

    static {
        STATE_CASE_INDICES[ImagePopupActivity.ImagePopup.State.SHOWING.ordinal()] = 1;
        STATE_CASE_INDICES[ImagePopupActivity.ImagePopup.State.WILL_DISMISS.ordinal()] = 2;
        STATE_CASE_INDICES[ImagePopupActivity.ImagePopup.State.DISMISSED.ordinal()] = 3;
    }
}
