/*
 * Connects a WebView to page script. It registers a ResultBridge under the name "Flipmag2" and
 * defines a page-side helper whose callbacks report back to that ResultBridge as JSON.
 * setFlipmagGlobals writes a globals object into window.FLIPMAG_GLOBALS. Both constructors run
 * init after the superclass has stored the WebView.
 */
package flipboard.gui.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.goldengate.Callback;
import com.flipboard.goldengate.JavaScriptBridge;
import com.flipboard.goldengate.JsonSerializer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class Flipmag2Bridge extends JavaScriptBridge implements Flipmag2DetailView.FlipmagGlobalsReceiver {

	private ResultBridge resultBridge;
	private AtomicLong receiverIds;

	public Flipmag2Bridge(WebView webView) {
		super(webView);
		// init must run after super, because it uses webView.
		init();
	}

	public Flipmag2Bridge(WebView webView, JsonSerializer bridge) {
		super(webView, bridge);
		init();
	}

	private void init() {
		this.resultBridge = new ResultBridge();
		this.receiverIds = new AtomicLong();
		webView.addJavascriptInterface(resultBridge, "Flipmag2");
		// The helper stringifies the result twice. A result {a:1} for receiver 3 arrives as
		// {"receiver":3,"result":"{\"a\":1}"}, which ResultBridge.onResult takes apart.
		evaluateJavascript("function GoldenGate$$CreateCallback(receiver) {" +
				"    return function(result) {" +
				"        Flipmag2.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
				"    }" +
				"}");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJavascript(String script) {
		// Before KitKat there is no evaluateJavascript, so the script runs as a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			webView.loadUrl("javascript:" + script);
		}
	}

	//region interface FlipmagGlobalsReceiver
	@Override
	public final void setFlipmagGlobals(FlipmagGlobals flipmagGlobals) {
		// toJson turns the globals into an object literal, which the page can read as
		// window.FLIPMAG_GLOBALS.
		evaluateJavascript("window.FLIPMAG_GLOBALS = " + toJson(flipmagGlobals) + ";");
	}
	//endregion interface FlipmagGlobalsReceiver

	//region oooh boy serious shit
	public static final class ResultBridge {

		/**
		 * Keyed by receiver id. The references are weak, so this map alone does not keep a
		 * callback alive.
		 */
		Map<Long, WeakReference<Callback<String>>> callbacks = new HashMap<>();

		/**
		 * Called from page script through the interface name "Flipmag2", on the WebView's bridge
		 * thread rather than the UI thread.
		 */
		@JavascriptInterface
		public final void onResult(String resultDisplayJson) {
			try {
				JSONObject resultDisplay = new JSONObject(resultDisplayJson);
				long receiver = resultDisplay.getLong("receiver");
				String result = resultDisplay.get("result").toString();
				// If the callback has been garbage collected, the weak reference yields null and
				// the result is dropped.
				Callback<String> callback = callbacks.get(receiver).get();
				if (callback != null) {
					callback.onResult(result);
				}
			} catch (JSONException e) {
				// Malformed JSON from the page is logged and ignored.
				e.printStackTrace();
			}
		}

	}
	//endregion
}
