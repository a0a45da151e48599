package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.service.ConfigAccess;

/**
 * Entry points into help and support. The help centre is the account help page named by the
 * config (AccountHelpURLString), opened in the detail view. A chat with support needs the
 * help-desk SDK's conversation screen, which is not part of this build, so it answers "not
 * available".
 */
public final class HelpshiftHelper {

    private HelpshiftHelper() {
    }

    /** Opens the help centre; without a configured help page the user is told to try later. */
    public static void showHelpCenter(Activity activity) {
        String url = ConfigAccess.getConfigSetting().AccountHelpURLString;
        if (url == null || url.isEmpty()) {
            Toast.makeText(activity, R.string.please_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        }
        FlipboardUtils.openDetailForResult(activity, url);
    }

    /**
     * Opens the help centre for one help section. The help page has no per-section address, so
     * it opens at its start.
     */
    public static void showHelpCenterWithQuery(Activity activity, String helpSectionId) {
        showHelpCenter(activity);
    }

    /** A chat with support; not available in this build. */
    public static void openChat(Activity activity, String navFrom) {
        Toast.makeText(activity, R.string.help_chat_not_available, Toast.LENGTH_SHORT).show();
    }

    /**
     * The device got a push token. The help desk would be given it for its chat replies; the
     * chat is not part of this build, so there is no one to tell.
     */
    public static void sendRegisteredBroadcast(Context context) {
        FlipLog.MAIN.info("push token not handed to the help desk: chat not available");
    }

    /**
     * Takes the pushes of the help desk (origin "helpshift"): they answer a chat, which this
     * build doesn't have, so they are dropped. Returns whether the push was one of them.
     */
    public static boolean handlePushMessage(Context context, Intent intent) {
        return "helpshift".equals(intent.getStringExtra("origin"));
    }
}
