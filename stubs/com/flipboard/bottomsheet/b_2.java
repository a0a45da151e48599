// Stand-in for the maker's library com.flipboard.bottomsheet, class b_2 (the short name its caller
// flipboard/gui/board/TopicCustomizeView.kt uses), which no registry serves. A listener told, through
// a(layout), when a BottomSheetLayout's sheet has been dismissed; added with layout.a(listener) and
// removed with layout.b(listener).
package com.flipboard.bottomsheet;

public interface b_2 {
    void a(BottomSheetLayout bottomSheetLayout);
}
