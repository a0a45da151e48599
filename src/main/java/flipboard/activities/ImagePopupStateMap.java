package flipboard.activities;

// Maps popup states to the case indices of a switch over them.
public final class ImagePopupStateMap {
    public static final int[] $SwitchMap$flipboard$activities$ImagePopupActivity$ImagePopup$State = new int[ImagePopupActivity.ImagePopup.State.values().length];

    static {
        $SwitchMap$flipboard$activities$ImagePopupActivity$ImagePopup$State[ImagePopupActivity.ImagePopup.State.SHOWING.ordinal()] = 1;
        $SwitchMap$flipboard$activities$ImagePopupActivity$ImagePopup$State[ImagePopupActivity.ImagePopup.State.WILL_DISMISS.ordinal()] = 2;
        $SwitchMap$flipboard$activities$ImagePopupActivity$ImagePopup$State[ImagePopupActivity.ImagePopup.State.DISMISSED.ordinal()] = 3;
    }
}
