package flipboard.activities;

import android.content.Intent;

import java.util.TimerTask;

/**
 * Timer task that opens the settings screen from the given TOC activity.
 */
public final class TOCActivity$5 extends TimerTask {
    final TOCActivity activity;

    public TOCActivity$5(TOCActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
