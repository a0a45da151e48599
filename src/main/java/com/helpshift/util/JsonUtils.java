package com.helpshift.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonUtils {
    /**
     * Reads every element as a string, in order.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
}
