// Stand-in for the maker's library com.flipboard.goldengate (JavaScriptBridge), which no registry
// serves. Written from its callers (flipboard/gui/item/FlipmagBridge.java, Flipmag2Bridge.java): a
// bridge between a WebView's JavaScript and Java code. Subclasses register their JavaScript
// interfaces on webView, run scripts in it, and pass values across as JSON through the bridge's
// JsonSerializer (Gson unless one is given).
package com.flipboard.goldengate;

import android.webkit.WebView;

import com.google.gson.Gson;

public abstract class JavaScriptBridge {

    protected final WebView webView;
    private final JsonSerializer jsonSerializer;

    public JavaScriptBridge(WebView webView) {
        this(webView, new GsonJsonSerializer());
    }

    public JavaScriptBridge(WebView webView, JsonSerializer jsonSerializer) {
        this.webView = webView;
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * The value as JSON, ready to be put into a script (a string comes out quoted and escaped).
     */
    public <T> String toJson(T object) {
        return jsonSerializer.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return jsonSerializer.fromJson(json, type);
    }

    private static final class GsonJsonSerializer implements JsonSerializer {
        private final Gson gson = new Gson();

        @Override
        public <T> String toJson(T object) {
            return gson.toJson(object);
        }

        @Override
        public <T> T fromJson(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }
    }
}
