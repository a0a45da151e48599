/*
 * An AlertDialogFragment whose custom view is a single edit text, configured by setters before
 * showing. onCreateDialog inflates the layout, hands it to the parent as customView, lets the
 * parent build the dialog, then applies input type, length, line, text and validator settings to
 * the field; -1 or null leaves the field's default. getEditText returns null before onCreateDialog
 * and after onDestroyView.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLEditText;

import java.util.ArrayList;
import java.util.List;

public final class EditTextDialog extends AlertDialogFragment {
    private FLEditText editText = null;
    private int inputType = -1;
    private int maxCharacters = -1;
    private boolean singleLine = false;
    private CharSequence text = null;
    private CharSequence hint = null;
    private List<com.rengwuxian.materialedittext.validation.RegexpValidator> textValidators = new ArrayList<>();
    private int maxLines = -1;

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Fixed cap of 140 characters, applied through FLEditText.setMaxCharacters.
     */
    public void limitCharacters() {
        this.maxCharacters = 140;
    }

    public void setSingleLine() {
        this.singleLine = true;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public FLEditText getEditText() {
        return editText;
    }

    public void addTextValidator(com.rengwuxian.materialedittext.validation.RegexpValidator validator) {
        textValidators.add(validator);
    }

    /**
     * Fixed cap of 8 lines, applied through setMaxLines.
     */
    public void limitLines() {
        this.maxLines = 8;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout must be inflated and assigned to customView before super.onCreateDialog runs, since the
        // parent reads customView when building the dialog.
        View view = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
        editText = (FLEditText) view.findViewById(R.id.edit_text);
        customView = view;
        // The cast holds because the parent builds the dialog with FLAlertDialog.Builder.build.
        FLAlertDialog dialog = (FLAlertDialog) super.onCreateDialog(savedInstanceState);
        if (inputType != -1) {
            editText.setRawInputType(inputType);
        }
        if (maxCharacters != -1) {
            editText.setMaxCharacters(maxCharacters);
        }
        // Applied on every create, so the default false explicitly turns single-line mode off.
        editText.setSingleLine(singleLine);
        if (hint != null) {
            editText.setHint(hint);
        }
        if (text != null) {
            editText.setText(text);
            // Places the cursor after the preset text; for "abc" the selection is at 3.
            editText.setSelection(text.length());
        }
        if (!textValidators.isEmpty()) {
            for (com.rengwuxian.materialedittext.validation.RegexpValidator validator : textValidators) {
                editText.addValidator(validator);
            }
        }
        if (maxLines != -1) {
            editText.setMaxLines(maxLines);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped after super so the field is not kept by the retained fragment.
        editText = null;
    }

}
