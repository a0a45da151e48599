package flipboard.util;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;

import java.util.Locale;

/**
 * The helpers of FlipboardUtils that the core service layer (dialogs, the API clients, usage)
 * calls. They live here, needing only the manager and the app, so that layer builds without the
 * screens the rest of FlipboardUtils reaches; FlipboardUtils hands its callers on to them.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    public static void checkUiThread(String method) {
        if (!ScreenUtil.isUiThread(method)) {
            CrashReporter.reportNonFatal(new RuntimeException("checkUIThread failed"), null);
        }
    }

    public static boolean shouldShowComposeWarning() {
        String warningMessage = FlipboardManager.getInstance().appContext.getString(R.string.compose_clear_msg);
        // The warning is shown for English, or when the string differs from the English text,
        // meaning a translation exists for the current locale.
        return Locale.getDefault().getLanguage().equals("en") || !warningMessage.equals("All text and attachments will be removed.");
    }

    public static String buildUserAgent(String defaultUserAgent) {
        String finalUserAgent = Formatter.format("%s Flipboard/%s", new Object[]{defaultUserAgent, FlipboardManager.getInstance().getVersionName()});
        // ", Android" is appended only when the combined string lacks "Android".
        if (!finalUserAgent.contains("Android")) {
            return finalUserAgent + ", Android";
        }
        return finalUserAgent;
    }
}
