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

import com.afollestad.materialdialogs.f;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public final class FLAlertDialog extends f {

    protected FLAlertDialog(Builder builder) {
        super(builder);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the dialog cancelable and clears the flags that would stop the keyboard from
        // appearing for text fields inside it.
        setCancelable(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Only centre, start and end gravities map; any other value is logged and falls back to START.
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
            // Typefaces are applied again here on top of those set in the Builder constructor.
            builder.a(FlipboardManager.getInstance().getMediumTypeface(), FlipboardManager.getInstance().getNormalTypeface());
            builder.c();
            builder.d();
            builder.e();
        }

        public AlertBuilder setTitle(int resId) {
            builder.a(resId);
            return this;
        }

        public AlertBuilder setTitle(CharSequence title) {
            builder.a(title);
            return this;
        }

        public AlertBuilder setMessage(int resId) {
            builder.b(resId);
            return this;
        }

        public AlertBuilder setMessage(CharSequence message) {
            builder.b(message);
            return this;
        }

        public AlertBuilder setView(View view) {
            // Views that scroll by themselves are not wrapped in another scroll view, since nested
            // scrolling containers conflict.
            boolean wrapInScrollView = !(view instanceof ScrollView) &&
                    !(view instanceof AdapterView) &&
                    !(view instanceof WebView);
            builder.a(view, wrapInScrollView);
            return this;
        }


        public AlertBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            builder.a(items);
            builder.a(new f.e_2(){
                @Override
                public void a(f materialDialog, int listItemPos) {
                    listener.onClick(materialDialog, listItemPos);
                }
            });
            return this;
        }

        public AlertBuilder setSingleChoiceItems(final CharSequence[] items, int chosenItemPos, final DialogInterface.OnClickListener listener) {
            builder.a(items);
            builder.b();
            builder.a(chosenItemPos, new f.g() {
                @Override
                public boolean a(f dialog, int which) {
                    listener.onClick(dialog, which);
                    // Returning true accepts the chosen item as the new selection.
                    return true;
                }
            });
            return this;
        }

        public AlertBuilder setPositiveButton(int id, final DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(id), listener);
        }

        public AlertBuilder setPositiveButton(CharSequence id, final DialogInterface.OnClickListener listener) {
            builder.c(id);
            this.builder.positiveListener = listener;
            return this;
        }

        public AlertBuilder setNegativeButton(int id, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(id), listener);
        }

        public AlertBuilder setNegativeButton(CharSequence id, DialogInterface.OnClickListener listener) {
            builder.d(id);
            builder.negativeListener = listener;
            return this;
        }

        public AlertBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getString(resId), listener);
        }

        public AlertBuilder setNeutralButton(CharSequence resId, DialogInterface.OnClickListener listener) {
            builder.e(resId);
            builder.neutralListener = listener;
            return this;
        }

        public AlertBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.a(listener);
            return this;
        }

        // Branding
        public AlertBuilder useBrandColor() {
            int red = ContextCompat.getColor(context, R.color.brand_red);
            builder.e(red);
            return this;
        }

        public FLAlertDialog showDialog() {
            FLAlertDialog dialog = builder.build();
            dialog.show();
            return dialog;
        }
    }



    /**
     * Holds the three button listeners until build, where they are bridged to the dialog's single
     * button callback.
     */
    public static final class Builder extends f.a_2 {
    	
    	DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener neutralListener = null;
        DialogInterface.OnClickListener negativeListener = null;

        public Builder(Context context) {
            super(context);
            a(FlipboardManager.getInstance().getMediumTypeface(), FlipboardManager.getInstance().getNormalTypeface());
            c(ContextCompat.getColor(context, R.color.link_blue));
            d(ContextCompat.getColor(context, R.color.link_blue));
        }

        /**
         * Builds the constructed dialog
         */
        public final FLAlertDialog build() {
            // The button callback is installed only when at least one listener exists; otherwise
            // the library's own button handling is left untouched.
            if (positiveListener != null || neutralListener != null || negativeListener != null) {
                a(new f.b_2() {
                    @Override
                    public void a(f materialDialog) {
                        if (positiveListener != null) {
                            positiveListener.onClick(materialDialog, DialogInterface.BUTTON_POSITIVE);
                        } else if (!N) {
                            materialDialog.dismiss();
                        }
                    }

                    @Override
                    public void b(f materialDialog) {
                        if (neutralListener != null) {
                            // The neutral listener is passed BUTTON_NEGATIVE, not BUTTON_NEUTRAL;
                            // callers that switch on the button code see that value.
                            neutralListener.onClick(materialDialog, DialogInterface.BUTTON_NEGATIVE);
                        } else if (!N) {
                            materialDialog.dismiss();
                        }
                    }

                    @Override
                    public void c(f materialDialog) {
                        if (negativeListener != null) {
                            // The negative listener is passed BUTTON_NEUTRAL.
                            negativeListener.onClick(materialDialog, DialogInterface.BUTTON_NEUTRAL);
                        } else if (!N) {
                            materialDialog.dismiss();
                        }
                    }
                });
            }
            return new FLAlertDialog(this);
        }

    }

}
