/*
 * Shows the screenshot at imagePath in an ImageView, with a secondary button whose label and click
 * action depend on buttonMode (1 add, 2 remove, 3 send) and a change button that asks the listener
 * for a different screenshot. newInstance stores the arguments bundle, the listener and the mode,
 * onViewCreated binds the views, and onResume sets the label and loads the image. The listener and
 * mode live only in fields, not in the arguments bundle. imagePath must be set before onResume, or
 * updatePreviewImage called afterwards, for an image to appear.
 */
package com.helpshift.support.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.helpshift.R;
import com.helpshift.support.listeners.ScreenshotListener;
import com.helpshift.support.issues.IssueFactory;

public class ScreenshotPreviewFragment extends ToolbarFragment implements View.OnClickListener {

    private Button secondaryButton;
    private ImageView previewImage;
    private ScreenshotListener actionListener;
    /**
     * 1 labels the button add, 2 remove, 3 send; any other value leaves the label empty and makes
     * secondary clicks do nothing.
     */
    private int buttonMode;
    /**
     * Set from outside the fragment; while it is null or empty no image is loaded and the
     * secondary button is ignored.
     */
    public String imagePath;

    /**
     * The bundle becomes the fragment arguments, so a toolbarId in it is what
     * ToolbarFragment.onCreate uses to choose between the toolbar and the options menu.
     */
    public static ScreenshotPreviewFragment newInstance(Bundle bundle, ScreenshotListener listener, int buttonMode) {
        ScreenshotPreviewFragment fragment = new ScreenshotPreviewFragment();
        fragment.setArguments(bundle);
        fragment.actionListener = listener;
        fragment.buttonMode = buttonMode;
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__screenshot_preview_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewImage = (ImageView) view.findViewById(R.id.screenshot_preview);

        Button button = (Button) view.findViewById(R.id.change);
        button.setOnClickListener(this);

        secondaryButton = (Button) view.findViewById(R.id.secondary_button);
        secondaryButton.setOnClickListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Button secondaryButton = this.secondaryButton;
        int buttonMode = this.buttonMode;
        Resources resources = secondaryButton.getResources();
        // Stays empty for any mode outside 1 to 3.
        String text = "";
        switch (buttonMode) {
            case 1: {
                text = resources.getString(R.string.hs__screenshot_add);
                break;
            }
            case 2: {
                text = resources.getString(R.string.hs__screenshot_remove);
                break;
            }
            case 3: {
                text = resources.getString(R.string.hs__send_msg_btn);
                break;
            }
        }
        secondaryButton.setText(text);
        updatePreviewImage();
    }

    public final void updatePreviewImage() {
        // previewImage is only bound once the view exists, so loading is skipped while the
        // fragment is not added or there is no path.
        if (isAdded() && !TextUtils.isEmpty(imagePath)) {
            Bitmap bitmap = IssueFactory.loadBitmap(imagePath, -1);
            previewImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // With an empty path a secondary click fails this test and also fails the change-button
        // test below, so it is ignored.
        if (id == R.id.secondary_button && !TextUtils.isEmpty(imagePath)) {
            switch (buttonMode) {
                case 1:
                    actionListener.onAddScreenshot(imagePath);
                    break;
                case 2:
                    actionListener.onRemoveScreenshot();
                    break;
                case 3:
                    actionListener.send(imagePath);
                    break;
            }
        } else if (id == R.id.change) {
            // A remove button turns into an add button, so the label changes on the next onResume().
            if (buttonMode == 2) {
                buttonMode = 1;
            }
            actionListener.onChangeScreenshot();
        }
    }
}
