/*
 * Supplies HockeyApp crash reports with a user id and a multi-line description built from app,
 * device and current-user state. It also auto-uploads any crashes found and logs each upload
 * outcome as a warning. getExtraDescription is the only hook left open to subclasses; every other
 * override is final.
 */
package flipboard.service;

import flipboard.model.CrashInfo;
import flipboard.toolbox.Formatter;
import flipboard.util.FlipLog;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Overrides HockeyApp defaults for including version and user information in crash reports.
 */
public class CrashReportListener extends CrashManagerListener {

  @Override
  public final String getUserID() {
    return CrashInfo.getUserIdForCrash();
  }

  @Override
  public final String getDescription() {
    FlipboardManager flipboard = FlipboardManager.getInstance();
    String lineSeparator = System.getProperty("line.separator");
    // The current user is read with no null check, so a user with its sections and accounts must
    // exist when a crash report is built.
    User user = FlipboardManager.getInstance().getCurrentUser();
    String userInfo = Formatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n",
        user.uid, user.sections.size(), user.accounts.size(), user.accounts);
    // Each field is followed by the platform line separator, while the user block and the extra
    // text are preceded by literal double newlines.
    return Formatter.format(
        "flap ver: %s%sbuild ver: %s%ssystem: %s%sscreen: %s%sinfo: %s%suser: %s\n\n%s",
        FlipboardManager.getInstance().getFlapClient().getVersion(), lineSeparator,
        FlipboardManager.getInstance().getVersionName(), lineSeparator,
        flipboard.getSystemInfo(), lineSeparator,
        flipboard.getScreenInfo(), lineSeparator,
        FlipboardManager.getInstance().crashInfo.toString(), lineSeparator,
        userInfo, getExtraDescription()
    );
  }

  /**
   * Returns empty text, so the description ends after the user block unless an override supplies
   * more.
   */
  public String getExtraDescription() {
    return "";
  }

  @Override
  public final boolean shouldAutoUploadCrashes() {
    FlipLog.MAIN.warn("hockeyapp, crashes found");
    return true;
  }

  @Override
  public final void onCrashesSent() {
    FlipLog.MAIN.warn("hockeyapp, crashes sent");
  }

  @Override
  public final void onCrashesNotSent() {
    FlipLog.MAIN.warn("hockeyapp, crashes not sent");
  }

}
