/*
 * A cancelable progress dialog built from a fixed layout, with a message, a spinner and a dismiss
 * button that callers such as ProgressDialogFragment may reveal and wire up. show() hands the real
 * show to FlipboardManager.runOnUiThread and then moves the window using the offset and gravity
 * fields, where -1 means unset. Failures to show because the window or activity is gone are logged
 * and swallowed.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;
import flipboard.util.FlipLog;

public final class DismissableProgressDialog extends Dialog {

	private final TextView messageView;
	/**
	 * Package-visible so ProgressDialogFragment can make it visible and attach a cancel action.
	 */
	final ImageButton dismissButton;
	
	/**
	 * -1 marks each of these three values as unset.
	 */
	protected int yOffset = -1;
	protected int xOffset = -1;
	protected int gravity = -1;

	public DismissableProgressDialog(Activity context, String message) {
		super(context, R.style.ProgressDialog);
		setContentView(R.layout.progress_layout);
        
        this.messageView = (TextView) findViewById(R.id.text);
        setMessage(message);
        this.dismissButton = (ImageButton) findViewById(R.id.dimiss_button);
        // The white tint on the spinner is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ProgressBar) findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(0xffffffff));
        }
        setCancelable(true);
	}

	public DismissableProgressDialog(Activity context) {
		this(context, context.getResources().getString(R.string.updating_account));
	}

	public void setMessage(String message) {
		this.messageView.setText(message);
	}

    @Override
    public final void show() {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DismissableProgressDialog.super.show();
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    if (yOffset == -1) {
                        // While yOffset is -1 the window is lifted by a quarter of the display
                        // height; for a 1920-pixel-high display y becomes -480.
                        params.y = -((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 4;
                    }
                    if (xOffset != -1) {
                        params.x = xOffset;
                    }
                    if (gravity != -1) {
                        params.gravity = gravity;
                    }
                    getWindow().setAttributes(params);
                } catch (IllegalStateException|WindowManager.BadTokenException e) {
                    // The dialog then simply does not appear; the exception is only logged at
                    // debug level.
                    FlipLog.MAIN.debugThrowable(e);
                }
            }
        });
    }
}
