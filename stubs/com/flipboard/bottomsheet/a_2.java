// Stand-in for the maker's library com.flipboard.bottomsheet, class a_2 (the short name its callers
// use: flipboard/gui/BottomSheetScaleListener.java, flipboard/gui/board/NoOpSheetSlideListener.kt,
// BoardEditor.kt), which no registry serves. A view transformer: each time the sheet moves,
// BottomSheetLayout calls a(...) with how far the sheet is shown (px from the bottom), the peek
// translation, the layout and its content view (the view behind the sheet), so the subclass can
// change the content view (scale it, move it, ...) as the sheet slides.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class a_2 {
    public abstract void a(float translation, float peekTranslation, BottomSheetLayout parent, View contentView);
}
