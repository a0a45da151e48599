// Stand-in for the maker's library com.flipboard.goldengate (Callback), which no registry serves.
// Written from its callers (flipboard/gui/item/FlipmagBridge.java, Flipmag2Bridge.java): a result
// coming back from the web view's JavaScript, handed to onResult.
package com.flipboard.goldengate;

public interface Callback<T> {
    void onResult(T result);
}
