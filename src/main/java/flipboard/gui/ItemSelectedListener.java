/*
 * Leaves only onItemSelected for subclasses to implement, since onNothingSelected has an empty
 * body.
 */
package flipboard.gui;

import android.widget.AdapterView;

/**
 * An {@link AdapterView.OnItemSelectedListener} for callers that only react to a selection;
 * clearing the selection does nothing.
 */
public abstract class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
