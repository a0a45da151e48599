// Stand-in for the maker's library com.flipboard.goldengate (JsonSerializer), which no registry serves.
// Written from its callers: turns Java values into the JSON passed to the web view's JavaScript,
// and JSON results back into Java values.
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T object);

    <T> T fromJson(String json, Class<T> type);
}
