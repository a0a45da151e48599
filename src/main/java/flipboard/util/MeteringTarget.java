/*
 * Implemented by the metering pages, so shared code can ask which service and page kind a page is
 * and record the exit the user chose.
 */
package flipboard.util;

/**
 * A page shown instead of, or between, metered articles (the interstitial and the roadblock): it
 * names its partner service and its kind, and is told how the user left it (for the usage event).
 */
public interface MeteringTarget {

    String getService();

    MeteringHelper.ViewType getViewType();

    void setExitPath(MeteringHelper.ExitPath exitPath);
}
