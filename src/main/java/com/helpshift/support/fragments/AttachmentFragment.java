/*
 * Hosts the conversation screen inside a HostFragment and handles picking an image to attach.
 * onAttach creates one AttachmentPresenter and registers it as the host's controller. onResume
 * lets the presenter place its first fragment once, then delivers any image path that
 * onActivityResult stored. onAttachmentRequested checks the storage-read permission, asking for it
 * at runtime with code 89 on Marshmallow and later. openImagePicker then starts a picker from the
 * parent fragment with request code 0. The screen-visible flag in SupportStorage follows onResume,
 * onPause and onDestroy.
 */
package com.helpshift.support.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.util.HSLogger;
import com.helpshift.util.ImageUtils;
import com.helpshift.util.PermissionChecker;
import com.helpshift.support.SupportStorage;
import com.helpshift.support.HelpFragment;
import com.helpshift.support.SupportSession;
import com.helpshift.support.contracts.AttachmentHost;
import com.helpshift.support.controllers.AttachmentPresenter;
import com.helpshift.support.util.FragmentUtils;
import com.helpshift.support.issues.IssueFactory;
import com.helpshift.support.util.KeyboardUtils;
import com.helpshift.support.util.MessageUtils;
import com.helpshift.support.util.PermissionUtils;
import com.helpshift.views.SnackbarBuilder;

public class AttachmentFragment extends ToolbarFragment implements AttachmentHost {
    /**
     * Kept across re-attachment, so its started flag and pending image path survive; onAttach only
     * swaps its FragmentManager.
     */
    public AttachmentPresenter presenter;
    private SupportStorage supportHelper;
    private View attachmentContainer;
    private Snackbar permissionSnackbar;
    private Snackbar deniedSnackbar;

    public AttachmentFragment() {
    }

    /** Create a new AttachmentFragment */
    public static AttachmentFragment newInstance(Bundle args) {
        AttachmentFragment fragment = new AttachmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        SupportSession supportSession = new SupportSession(context);
        supportHelper = supportSession.storage;

        // The first attach builds the presenter and registers it with the parent HostFragment. A
        // later attach keeps the same presenter and gives it the current FragmentManager, so later
        // transactions go through this attachment's manager.
        if (presenter == null) {
            presenter = new AttachmentPresenter(this, getFragmentManager(), getArguments(), supportSession);
            ((HostFragment)getParentFragment()).setController(presenter);
        } else {
            presenter.fragmentManager = getFragmentManager();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HostFragment host = (HostFragment)getParentFragment();
        if (host != null) {
            // When there is a parent, its windowMode is set back to 0.
            host.windowMode = 0;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__conversation_flow_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // This container anchors the permission snackbars and is the view whose keyboard is hidden
        // before a permission request.
        attachmentContainer = view.findViewById(R.id.conversation_fragment_container);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        AttachmentPresenter attachmentPresenter = presenter;
        // launchInitialFragment runs only on the first resume. started then stays true, so later
        // resumes, such as the return from the picker, keep the current screen.
        if (!attachmentPresenter.started) {
            attachmentPresenter.launchInitialFragment();
        }
        attachmentPresenter.started = true;
        // An image accepted in onActivityResult is handed over here, once the fragment is resumed.
        // The path is then cleared so the same image is not delivered twice.
        if (!TextUtils.isEmpty(attachmentPresenter.pendingImagePath)) {
            attachmentPresenter.onImagePicked(attachmentPresenter.pendingImagePath, attachmentPresenter.pendingImageExtra);
            attachmentPresenter.pendingImagePath = null;
        }
        supportHelper.setScreenVisible(true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        supportHelper.setScreenVisible(false);
        // Visible snackbars are dismissed on pause so they are not left on screen.
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }

        if (deniedSnackbar != null && deniedSnackbar.isShown()) {
            deniedSnackbar.dismiss();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        supportHelper.setScreenVisible(false);
    }

    @Override
    public final void onAttachmentRequested() {
        // The picking flag is set before any permission check, so it is true even when the picker
        // never opens.
        supportHelper.setPickingImage(true);
        // Below KitKat no check is made. From KitKat up to before Marshmallow, the install-time
        // permission can only be checked, and a message is shown if it is missing. On Marshmallow
        // and later, a missing permission is requested at runtime with code 89, and the picker
        // opens later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (!PermissionChecker.hasPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!isDetached()) {
                        MessageUtils.showMessage(getView(), R.string.hs__permission_not_granted);
                    }
                    return;
                }
            } else {
                int permission = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    KeyboardUtils.hideKeyboard(getContext(), attachmentContainer);
                    // The request goes through the parent fragment. The snackbar it returns is
                    // kept so onPause() can dismiss it.
                    permissionSnackbar = PermissionUtils.requestPermissions(getParentFragment(), new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            89, attachmentContainer);
                    return;
                }
            }
        }

        openImagePicker();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 89 is this fragment's storage request. Code 90 is passed on to the HelpFragment, if
        // the FragmentManager has one.
        if (requestCode == 89) {
            // Counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED. An empty array, as from a cancelled request, goes to the denied
            // branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                HSLogger.log("Helpshift_ConFlowFrag", "Storage permission granted", null, null);
                openImagePicker();
            } else {
                HSLogger.log("Helpshift_ConFlowFrag", "Storage permission denied", null, null);
                // The snackbar action opens the app's system settings, where the user can grant
                // storage access by hand.
                deniedSnackbar = SnackbarBuilder
                        .make(attachmentContainer, R.string.hs__permission_denied_message, Snackbar.LENGTH_SHORT)
                        .setAction(R.string.hs__permission_denied_snackbar_action, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PermissionUtils.openAppSettings(getContext());
                            }
                        });
                deniedSnackbar.show();
            }
        } else if (requestCode == 90) {
            HelpFragment helpFragment = FragmentUtils.getHelpFragment(getFragmentManager());
            if (helpFragment != null) helpFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openImagePicker() {
        Intent selectImageIntent;
        selectImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (selectImageIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Started from the parent fragment with request code 0, the only code
            // onActivityResult() accepts.
            getParentFragment().startActivityForResult(selectImageIntent, 0);
        } else {
            selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            selectImageIntent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                selectImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            if (selectImageIntent.resolveActivity(getContext().getPackageManager()) != null) {
                getParentFragment().startActivityForResult(selectImageIntent, 0);
            }
        }
    }

    @Override
    public final HostFragment getHostFragment() {
        return (HostFragment)getParentFragment();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // return, if the intent is not meant for this fragment
        if (requestCode != 0 || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }

        // Check if the selected image can be used
        Activity activity = getActivity();
        // The picked URI is checked through the content resolver. On failure a message is shown
        // and no path is stored.
        boolean isProcessed = ImageUtils.isValidImage(intent.getData(), activity.getContentResolver());
        if (!isProcessed) {
            MessageUtils.showMessage(activity.getCurrentFocus(), R.string.hs__screenshot_upload_error_msg);
        }

        if (isProcessed) {
            // The file path is derived from the result intent.
            String url = IssueFactory.getImagePath(getActivity(), intent);
            // Only stored here; onResume() passes it to the presenter and then clears it.
            presenter.pendingImagePath = url;
        }
    }
}
