// Stand-in for the maker's library com.flipboard.callback (Callback), which no registry serves.
// Written from its callers: an asynchronous result handed to onResult.
package com.flipboard.callback;

public interface Callback<T> {
    void onResult(T result);
}
