/*
 * Connects a WebView to page script under the name "Flipmag". Audio and paging events are
 * forwarded by calling global FL* functions in the page. HTML, scroll height and scroll width are
 * fetched asynchronously. Each request takes a new receiver id and registers a wrapping callback
 * in ResultBridge. It then runs script that passes the id and the JSON-stringified value back to
 * ResultBridge.onResult, which finds the callback by id and calls it. The wrapper then decodes the
 * value with fromJson for the caller.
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

public final class FlipmagBridge extends JavaScriptBridge implements FlipmagDetailView.FlipmagCallbacks {

	private ResultBridge resultBridge;
	private AtomicLong receiverIds;

	public FlipmagBridge(WebView webView) {
		super(webView);
		init();
	}

	public FlipmagBridge(WebView webView, JsonSerializer bridge) {
		super(webView, bridge);
		init();
	}

	private void init() {
		// Runs from both constructors, after the superclass has stored the WebView.
		this.resultBridge = new ResultBridge();
		this.receiverIds = new AtomicLong();
		webView.addJavascriptInterface(resultBridge, "Flipmag");
		// Defines a page-side helper that makes callbacks reporting to Flipmag.onResult with the
		// receiver id and a stringified result.
		evaluateJavascript("function GoldenGate$$CreateCallback(receiver) {" +
				"    return function(result) {" +
				"        Flipmag.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
				"    }" +
				"}");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJavascript(String script) {
		// Before KitKat, the script runs as a javascript: URL instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			webView.loadUrl("javascript:" + script);
		}
	}

	//region interface FlipmagCallbacks
	@Override
	public final void audioPlaybackDidFinish() {
		Map<String, String> params = new HashMap<>();
		// This variant calls the page function with no argument; the overload below passes the
		// audio URL.
		evaluateJavascript("FLAudioPlaybackDidFinish();");
	}

	@Override
	public final void audioBufferingDidStart(String audioUrl) {
		Map<String, String> params = new HashMap<>();
		// toJson makes the URL a quoted JSON string, which is also a valid JavaScript string
		// argument.
		evaluateJavascript("FLAudioBufferingDidStart(" + toJson(audioUrl) + ");");
	}

	@Override
	public final void audioPlaybackDidStart(String audioUrl) {
		Map<String, String> params = new HashMap<>();
		evaluateJavascript("FLAudioPlaybackDidStart(" + toJson(audioUrl) + ");");
	}

	@Override
	public final void audioPlaybackDidPause(String audioUrl) {
		Map<String, String> params = new HashMap<>();
		evaluateJavascript("FLAudioPlaybackDidPause(" + toJson(audioUrl) + ");");
	}

	@Override
	public final void audioPlaybackDidFinish(String audioUrl) {
		Map<String, String> params = new HashMap<>();
		evaluateJavascript("FLAudioPlaybackDidFinish(" + toJson(audioUrl) + ");");
	}

	@Override
	public final void didFlipToPageAtIndex(int index) {
		Map<String, Integer> params = new HashMap<>();
		// The index goes to the page as a JSON number.
		evaluateJavascript("FLDidFlipToPageAtIndex(" + toJson(index) + ");");
	}

	@Override
	public final void incrementPageCount() {
		Map<String, String> params = new HashMap<>();
		evaluateJavascript("FLIncrementPageCount();");
	}

	@Override
	public final void getHtml(final Callback<String> resultCallback) {
		// incrementAndGet gives each request a distinct id starting at 1, even across threads.
		final long receiver = receiverIds.incrementAndGet();
		// Registration comes before the script runs, so the callback is already in the map when
		// the page replies.
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String resultDisplayJson) {
				// The page sends innerHTML already JSON-stringified, for example "\"<body>..\"".
				// fromJson decodes it back to the raw markup.
				resultCallback.onResult(fromJson(resultDisplayJson, String.class));
			}
		});
		// Reads the inner HTML of the first html element and replies directly, without using the
		// helper.
		evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.getElementsByTagName('html')[0].innerHTML)}));");
	}

	@Override
	public final void getScrollHeight(final Callback<Integer> resultCallback) {
		final long receiver = receiverIds.incrementAndGet();
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String resultDisplayJson) {
				// The scroll height arrives as JSON text, such as "1200", and is decoded to the
				// Integer 1200.
				resultCallback.onResult(fromJson(resultDisplayJson, Integer.class));
			}
		});
		evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollHeight)}));");
	}

	@Override
	public final void getScrollWidth(final Callback<Integer> resultCallback) {
		final long receiver = receiverIds.incrementAndGet();
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String resultDisplayJson) {
				resultCallback.onResult(fromJson(resultDisplayJson, Integer.class));
			}
		});
		// Same as getScrollHeight, but reads document.body.scrollWidth.
		evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollWidth)}));");
	}
	//endregion interface FlipmagCallbacks

	//region oooh boy serious shit
	public static final class ResultBridge {

		/**
		 * Weak references keyed by receiver id; this map alone does not keep a callback reachable.
		 */
		Map<Long, WeakReference<Callback<String>>> callbacks = new HashMap<>();
		/**
		 * Strong references that keep each anonymous wrapper alive until its result has been
		 * delivered.
		 */
		private final Map<Long, Callback<String>> pending = new HashMap<>();

		/**
		 * Stored weakly, with a strong reference kept in pending until the result arrives so
		 * the anonymous callback is not collected early.
		 */
		final void registerCallback(long receiver, Callback<String> callback) {
			// The strong reference is stored first, so the callback is reachable from the moment
			// it has a weak entry.
			pending.put(receiver, callback);
			callbacks.put(receiver, new WeakReference<>(callback));
		}

		@JavascriptInterface
		public final void onResult(String resultDisplayJson) {
			try {
				JSONObject resultDisplay = new JSONObject(resultDisplayJson);
				long receiver = resultDisplay.getLong("receiver");
				// The result was stringified by the page, so it is taken here as a JSON string for
				// the wrapper to decode.
				String result = resultDisplay.get("result").toString();
				Callback<String> callback = callbacks.get(receiver).get();
				// Once the callback is held in a local variable, the strong reference can be
				// released; the dispatch below still has the callback.
				pending.remove(receiver);
				if (callback != null) {
					callback.onResult(result);
				}
			} catch (JSONException e) {
				// Malformed JSON from the page is logged and dropped, and its pending entry stays.
				e.printStackTrace();
			}
		}

	}
	//endregion
}
