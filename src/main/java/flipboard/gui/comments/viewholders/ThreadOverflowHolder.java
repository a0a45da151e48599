/*
 * Shows how many comments a thread hides and reports taps on the overflow view to an
 * OverflowListener given at construction; setOverflowCount writes the count as plain digits.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;

public class ThreadOverflowHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.global_commentary_thread_overflow_count) TextView threadOverflowCountDisplay;
    private OverflowListener overflowListener;

    public interface OverflowListener {
         void onOverflowClicked();
    }

    public ThreadOverflowHolder(OverflowListener listener, View view){
        super(view);
        overflowListener = listener;
        ButterKnife.bind(this, view);
    }

    public final void setOverflowCount(int overflowCount) {
        // String.valueOf is needed: passing the int straight to setText would treat it as a string
        // resource id.
        threadOverflowCountDisplay.setText(String.valueOf(overflowCount));
    }

    @OnClick(R.id.global_commentary_thread_overflow_view)
    public void onClick() {
        // A null listener makes taps do nothing.
        if (overflowListener != null) {
            overflowListener.onOverflowClicked();
        }
    }
}
