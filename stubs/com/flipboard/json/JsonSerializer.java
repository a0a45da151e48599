// Stand-in for the maker's library com.flipboard.json (JsonSerializer), which no registry serves.
// Written from its caller (flipboard/service/JsonConverter.kt): a two-way JSON converter.
package com.flipboard.json;

public interface JsonSerializer {
    <T> String toJson(T object);

    <T> T fromJson(String json, Class<T> type);
}
