/*
 * Configures a dialog fragment through public fields and setters, then turns that state into an
 * FLAlertDialog when the framework calls onCreateDialog. Each part is optional: a null title,
 * message, item array, adapter or button text is left off the built dialog. Every button and item
 * click goes to the DialogListener inherited from ManagedDialogFragment, which is null-checked at
 * click time, so the listener can be set or cleared after the dialog is built. onDestroyView drops
 * the custom view reference, so the retained fragment stops holding it once its view is torn down.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import flipboard.service.FlipboardManager;

/**
 * Builds an FLAlertDialog from the configured title, message, items, views and buttons,
 * and reports the user's choices to the listener.
 */
public class AlertDialogFragment extends ManagedDialogFragment {

    public String title;
    /**
     * Converted by FLAlertDialog.gravityToAlignment, which knows only CENTER_HORIZONTAL, CENTER,
     * START and END; any other value is logged and treated as START.
     */
    public int gravity = Gravity.START;
    String positiveText;
    String neutralText;
    String negativeText;

    String[] items;
    /**
     * Position pre-checked in the single-choice list; it is read only when items is non-null.
     */
    int selectedIndex;
    public CharSequence[] itemsCharSequence;
    RecyclerView.Adapter adapter;

    /**
     * Layout resource inflated as the custom view; when greater than zero it wins over both
     * customView and the factory's view.
     */
    int customViewId;
    public View customView;
    /**
     * When set, a fresh view is created on every onCreateDialog call and overwrites customView.
     */
    public ViewFactory viewFactory;
    /**
     * Passed to the builder; when false, a button with no click listener is dismissed by
     * FLAlertDialog.Builder's callback, and a button with one stays open unless the listener
     * closes it.
     */
    public boolean autoDismiss = true;

    public interface ViewFactory {
        View createView(Context context);
    }

    /**
     * The string is resolved at once from the application context, so later locale changes do not
     * affect it.
     */
    public final void setTitle(int resId) {
        this.title = FlipboardManager.getInstance().appContext.getString(resId);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setPositiveText(int resId) {
        this.positiveText = FlipboardManager.getInstance().appContext.getString(resId);
    }

    public final void setNeutralText(int resId) {
        this.neutralText = FlipboardManager.getInstance().appContext.getString(resId);
    }

    public final void setNegativeText(int resId) {
        this.negativeText = FlipboardManager.getInstance().appContext.getString(resId);
    }

    public final void setItems(String[] items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public final void setItemsCharSequence(CharSequence[] items) {
        this.itemsCharSequence = items;
    }

    public final void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(getActivity());

        if (title != null) {
            builder.setTitle(title);
        }
        // The title alignment is applied even when no title is set.
        builder.builder.titleGravity(FLAlertDialog.gravityToAlignment(gravity));

        if (message != null) {
            builder.setMessage(message);
        }

        if (viewFactory != null) {
            // The factory still runs when customViewId is positive, but its view is then ignored
            // by the branch below.
            customView = viewFactory.createView(getActivity());
        }
        if (customViewId > 0) {
            builder.setView(View.inflate(builder.context, customViewId, null));
        } else if (customView != null) {
            builder.setView(customView);
        }
        builder.builder.autoDismiss(autoDismiss);

        if (this.items != null) {
            builder.setSingleChoiceItems(this.items, this.selectedIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemSelected(AlertDialogFragment.this, which);
                    }
                }
            });
        }

        // The adapter gets a null callback, so taps on its rows are not reported to the listener
        // here.
        if (this.adapter != null) {
            builder.builder.adapter(adapter, null);
        }

        if (this.itemsCharSequence != null) {
            builder.setItems(itemsCharSequence, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemSelected(AlertDialogFragment.this, which);
                    }
                }
            });
        }

        // The positive and neutral callbacks pass this fragment to the listener; the negative one
        // passes nothing.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositive(AlertDialogFragment.this);
                    }
                }
            });
        }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNeutral(AlertDialogFragment.this);
                    }
                }
            });
        }

        Dialog dialog = builder.builder.build();
        // canceledOnTouchOutside comes from the base class and defaults to true.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so the view is released along with the fragment's own view.
        customView = null;
        super.onDestroyView();
    }

    public final void disableAutoDismiss() {
        this.autoDismiss = false;
    }
}
