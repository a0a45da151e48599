/*
 * Adapts the MaterialDialog library to app defaults: app typefaces, link-blue button text, and
 * cancelable dialogs whose window can take focus and the soft keyboard. AlertBuilder offers a
 * DialogInterface-style API over the inner Builder, which stores DialogInterface click listeners
 * and turns them into one MaterialDialog.ButtonCallback in build. Callers chain AlertBuilder calls
 * and then call showDialog, or build the inner builder themselves as AlertDialogFragment does. The
 * negative and neutral setters each put their text in the other library slot, and build fires the
 * stored listener that matches the setter used.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.MaterialDialog;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public final class FLAlertDialog extends MaterialDialog {

    protected FLAlertDialog(Builder builder) {
        super(builder);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Clearing these flags lets an edit text inside a custom view take focus and bring up the
        // soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Exact-match switch, so combined values such as START|TOP fall to the default branch and come
     * back as START.
     */
    static com.afollestad.materialdialogs.GravityEnum gravityToAlignment(int gravity) {
            switch (gravity) {
                case Gravity.CENTER_HORIZONTAL:
                case Gravity.CENTER:
                    return com.afollestad.materialdialogs.GravityEnum.CENTER;
                case Gravity.START:
                    return com.afollestad.materialdialogs.GravityEnum.START;
                case Gravity.END:
                    return com.afollestad.materialdialogs.GravityEnum.END;
                default:
                    Log.e("FLAlertDialog", "Invalid gravity param");
                    return com.afollestad.materialdialogs.GravityEnum.START;
            }
        }

    public static final class AlertBuilder {

        public final Builder builder;
        public final Context context;

        public AlertBuilder(Context context) {
            builder = new Builder(context);
            this.context = context;
            builder.typeface(FlipboardManager.getInstance().getMediumTypeface(), FlipboardManager.getInstance().getNormalTypeface());
            builder.alwaysCallMultiChoiceCallback();
            builder.limitIconToDefaultSize();
            builder.alwaysCallInputCallback();
        }

        public AlertBuilder setTitle(int resId) {
            builder.title(resId);
            return this;
        }

        public AlertBuilder setTitle(CharSequence title) {
            builder.title(title);
            return this;
        }

        public AlertBuilder setMessage(int resId) {
            builder.content(resId);
            return this;
        }

        public AlertBuilder setMessage(CharSequence message) {
            builder.content(message);
            return this;
        }

        public AlertBuilder setView(View view) {
            // Views that scroll on their own are not wrapped in a ScrollView; a LinearLayout is
            // wrapped, a WebView is not.
            boolean wrapInScrollView = !(view instanceof ScrollView) &&
                    !(view instanceof AdapterView) &&
                    !(view instanceof WebView);
            builder.customView(view, wrapInScrollView);
            return this;
        }


        public AlertBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            builder.items(items);
            // Adapts the library's list callback to a DialogInterface listener, passing the row
            // position as which.
            builder.itemsCallback(new MaterialDialog.ListCallback(){
                @Override
                public void onSelection(MaterialDialog materialDialog, View itemView, int listItemPos, CharSequence text) {
                    listener.onClick(materialDialog, listItemPos);
                }
            });
            return this;
        }

        public AlertBuilder setSingleChoiceItems(final CharSequence[] items, int chosenItemPos, final DialogInterface.OnClickListener listener) {
            builder.items(items);
            builder.alwaysCallSingleChoiceCallback();
            builder.itemsCallbackSingleChoice(chosenItemPos, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    listener.onClick(dialog, which);
                    // Returning true tells the library to accept the tapped row as the selection.
                    return true;
                }
            });
            return this;
        }

        public AlertBuilder setPositiveButton(int resId, final DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(resId), listener);
        }

        /**
         * The listener is kept on the inner Builder and only handed to the library inside build.
         */
        public AlertBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            builder.positiveText(text);
            this.builder.positiveListener = listener;
            return this;
        }

        public AlertBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(resId), listener);
        }

        /**
         * The text fills the library's neutral slot; build fires negativeListener from that slot's
         * onNeutral callback.
         */
        public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.neutralText(text);
            builder.negativeListener = listener;
            return this;
        }

        public AlertBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getString(resId), listener);
        }

        /**
         * The text fills the library's negative slot; build fires neutralListener from that slot's
         * onNegative callback.
         */
        public AlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.negativeText(text);
            builder.neutralListener = listener;
            return this;
        }

        public AlertBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.dismissListener(listener);
            return this;
        }

        // Branding
        public AlertBuilder useBrandColor() {
            // Resolves the brand red for this context and sets it as the builder's widget color.
            int red = ContextCompat.getColor(context, R.color.brand_red);
            builder.widgetColor(red);
            return this;
        }

        /**
         * Builds and shows in one step, returning the dialog so the caller can dismiss it later.
         */
        public FLAlertDialog showDialog() {
            FLAlertDialog dialog = builder.build();
            dialog.show();
            return dialog;
        }
    }



    public static final class Builder extends MaterialDialog.Builder {
    	
    	/**
    	 * Package-private so AlertBuilder can assign them directly.
    	 */
    	DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener neutralListener = null;
        DialogInterface.OnClickListener negativeListener = null;

        public Builder(Context context) {
            super(context);
            typeface(FlipboardManager.getInstance().getMediumTypeface(), FlipboardManager.getInstance().getNormalTypeface());
            // Only positive and negative colors are set; the neutral button keeps the library's
            // color.
            positiveColor(ContextCompat.getColor(context, R.color.link_blue));
            negativeColor(ContextCompat.getColor(context, R.color.link_blue));
        }

        /**
         * Builds the constructed dialog
         */
        public final FLAlertDialog build() {
            // With no listener stored, no callback is installed and the library handles button
            // presses alone.
            if (positiveListener != null || neutralListener != null || negativeListener != null) {
                callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        if (positiveListener != null) {
                            positiveListener.onClick(materialDialog, DialogInterface.BUTTON_POSITIVE);
                        } else if (!autoDismiss) {
                            materialDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        if (neutralListener != null) {
                            // The library's negative button carries setNeutralButton's text, so it
                            // fires neutralListener.
                            neutralListener.onClick(materialDialog, DialogInterface.BUTTON_NEGATIVE);
                        } else if (!autoDismiss) {
                            materialDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        // The library's neutral button carries setNegativeButton's text, so it
                        // fires negativeListener.
                        if (negativeListener != null) {
                            negativeListener.onClick(materialDialog, DialogInterface.BUTTON_NEUTRAL);
                        } else if (!autoDismiss) {
                            materialDialog.dismiss();
                        }
                    }
                });
            }
            return new FLAlertDialog(this);
        }

    }

}
