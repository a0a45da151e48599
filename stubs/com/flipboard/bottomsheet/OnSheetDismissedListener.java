// Stand-in for the maker's library com.flipboard.bottomsheet (OnSheetDismissedListener), which no
// registry serves. Written from its callers (flipboard/activities/ShareActivity.java): told when a
// BottomSheetLayout's sheet has been dismissed.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
