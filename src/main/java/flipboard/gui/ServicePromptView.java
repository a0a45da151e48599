/*
 * Holds a service button, two prompt texts and a name view, found by ID once the layout is
 * inflated. The fields are package-private so other code in the package can fill them, and they
 * stay null until onFinishInflate has run.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;

/**
 * Layout holding a service button, two prompt texts and the service name.
 */
public class ServicePromptView extends LinearLayout {
    FLButton serviceButton;
    TextView promptText1;
    TextView promptText2;
    FLTextView2 promptNameView;

    public ServicePromptView(Context context) {
        super(context);
    }

    public ServicePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        serviceButton = (FLButton) findViewById(R.id.service_button);
        promptText1 = (TextView) findViewById(R.id.service_prompt_text1);
        promptText2 = (TextView) findViewById(R.id.service_prompt_text2);
        promptNameView = (FLStaticTextView) findViewById(R.id.service_prompt_name);
    }
}
