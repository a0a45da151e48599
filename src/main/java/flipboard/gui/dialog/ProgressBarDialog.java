/*
 * A cancelable dialog showing a fixed message above a determinate, white-tinted progress bar with
 * a maximum of 100, moved forward by callers through setProgress.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.ColorUtils;

public final class ProgressBarDialog extends Dialog {
    private final ProgressBar progressBar;

    public ProgressBarDialog(Context context, String message) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.progress_bar_layout);

        TextView msg = (TextView) findViewById(R.id.text);
        msg.setText(message);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressBar.getProgressDrawable().setColorFilter(ColorUtils.createColorFilter(0xffffffff));

        setCancelable(true);
    }

    /**
     * Passed straight to ProgressBar, which clamps to 0..100; 150 shows a full bar.
     */
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
    }
}
