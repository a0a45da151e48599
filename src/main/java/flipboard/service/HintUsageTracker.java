/*
 * Records shown hints in a private SharedPreferences file and decides whether a hint should
 * appear. A hint counts as shown once any value is stored under its id, and clearHints removes
 * every key so all hints can show again.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.model.HintType;

import java.util.Set;

public final class HintUsageTracker {
  /**
   * Reads the FlipboardManager app context on construction, so that context must be ready on the
   * first getInstance call.
   */
  private final SharedPreferences prefs = FlipboardManager.getInstance().appContext.getSharedPreferences("flipboard_local_usage_2", Context.MODE_PRIVATE);
  private static HintUsageTracker instance;

  public static HintUsageTracker getInstance() {
    if (instance == null) {
      instance = new HintUsageTracker();
    }
    return instance;
  }

  private HintUsageTracker() {
    // Singleton: Use getInstance()
  }

  public final void markHintShown(@HintType.Id String hintId) {
    prefs.edit().putInt(hintId, 1).apply();
  }

  public final void clearHints() {
    Set<String> hintKeys = prefs.getAll().keySet();
    SharedPreferences.Editor edit = prefs.edit();
    for (String hintKey : hintKeys) {
      edit.remove(hintKey);
    }
    edit.apply();
  }

  public final boolean shouldShowHint(@HintType.Id String hintId) {
    if (!(prefs.contains(hintId))) {
      switch (hintId) {
      case "hint_profile_toc_magazine_options":
        // Never stored as shown here, so the hint is reconsidered on every call until the user has
        // a magazine.
        if (FlipboardManager.getInstance().getCurrentUser().getAllMagazines().size() > 0) {
          return true;
        } else {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
