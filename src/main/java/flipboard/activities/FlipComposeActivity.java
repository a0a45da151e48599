/*
 * A compose screen that flips either a link or a freshly taken camera photo, with an optional
 * comment, into one magazine. onCreate reads the magazine and link from the intent and shows the
 * user's account. Comment focus, comment edits and camera results keep the bottom bar and the post
 * button in step with photoPath. On post, a photo is uploaded first and its returned URL replaces
 * the link; without a photo the link itself is flipped. The web view path hands flipping to
 * WebViewActivity and closes this screen when it succeeds.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.Toaster;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.StringPair;

/**
 * Flips a link or a photo, with a comment, into the magazine named by the "remoteId" extra.
 * The "sectionLink" extra, when given, is the link that is flipped.
 */
public class FlipComposeActivity extends FlipboardActivity {
    // 7802 is the camera request, as in ComposeFragment; 7804 is the web view that flips a page.
    private static final int REQUEST_CAMERA = 7802;
    private static final int REQUEST_WEB_VIEW = 7804;

    /**
     * These views are bound by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.toolbar)
    FLToolbar toolbar;
    @BindView(R.id.flip_compose_post_button)
    FLTextView postButton;
    @BindView(R.id.account_avatar)
    ImageView avatar;
    @BindView(R.id.user_name)
    FLTextView userName;
    @BindView(R.id.flip_button_edit_text)
    FLEditText commentEditText;
    @BindView(R.id.flip_compose_vert_linear_layout)
    LinearLayout userInfoLayout;
    @BindView(R.id.avatar_rectangle_color)
    View avatarColorRect;
    /**
     * Visible only while a photo is attached.
     */
    @BindView(R.id.flip_compose_image_fullscreen)
    FLMediaView imageFullScreen;
    /**
     * showMinimizedBottom always shows exactly one of bottomOptionsLayout and
     * minimizedBottomLayout.
     */
    @BindView(R.id.flip_compose_lower_layout)
    RelativeLayout bottomOptionsLayout;
    @BindView(R.id.camera_icon)
    FLMediaView cameraIcon;
    @BindView(R.id.link_icon)
    FLMediaView linkIcon;
    @BindView(R.id.flip_compose_minimized_bottom)
    LinearLayout minimizedBottomLayout;
    @BindView(R.id.flip_compose_minimized_camera)
    FLMediaView minimizedPhoto;
    @BindView(R.id.flip_compose_minimized_link)
    FLMediaView minimizedLink;
    @BindView(R.id.triangle)
    TriangleView triangle;
    @BindView(R.id.root_layout)
    View rootLayout;

    /** The magazine flipped into; null if the user has no magazine with the given id. */
    Magazine magazine;
    /** The link flipped when no photo is attached; may be null. */
    String linkUrl;
    /** The file the camera writes to, or null if there is no external cache directory. */
    String cameraPhotoPath;
    /** The photo to flip, set once the camera has returned one. */
    String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flip_compose);
        // Binding must follow setContentView, which inflates the views it looks up, and
        // setSupportActionBar needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        // findMagazine may give null for an unknown id; posting then stays disabled and
        // onPostClick does nothing.
        magazine = FlipboardManager.getInstance().getCurrentUser().findMagazine(getIntent().getStringExtra("remoteId"));
        linkUrl = getIntent().getStringExtra("sectionLink");
        // getExternalCacheDir is null when external storage is unavailable, which leaves
        // cameraPhotoPath null so takePhoto only shows a toast.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            // Every capture reuses this one file name.
            cameraPhotoPath = new File(externalCacheDir, "flip_compose.jpg").getAbsolutePath();
        }

        Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
        // Without a flipboard account, the name and avatar keep the layout's defaults.
        if (account != null) {
            userName.setText(account.getName());
            new ImageManager.ImageRequestBuilder(this).circle().placeholder(R.drawable.avatar_default).load(account.getProfileImageUrl()).loadInto(avatar);
        }
        triangle.setArrowColor(ContextCompat.getColor(this, R.color.gray_90));
        cameraIcon.setImageResource(R.drawable.camera);
        minimizedPhoto.setImageResource(R.drawable.camera);
        linkIcon.setImageResource(R.drawable.ic_public_black);
        minimizedLink.setImageResource(R.drawable.ic_public_black);
        // Runs once at start, since a link extra alone already makes the screen postable.
        updatePostButton();
    }

    public void onPostClick() {
        if (magazine == null) {
            return;
        }
        // Read before the upload and kept final, so the text at the moment of the tap is what gets
        // flipped.
        final String comment = commentEditText.getText().toString();
        if (photoPath == null) {
            // linkUrl may be null here, which leaves the comment as the only content.
            FlipboardUtils.flipIntoMagazine(this, magazine, linkUrl, comment);
            return;
        }
        // The photo is uploaded first; the URL it gets is what is flipped.
        FlipboardManager.getInstance().getFlapClient().uploadImage(new StringPair(null, photoPath))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new EmptyObserver<String>() {
                    // Runs on the main thread, because the upload is observed there, and flips the
                    // uploaded image's URL; linkUrl is not flipped when a photo is attached.
                    @Override
                    public void onNext(String imageUrl) {
                        FlipboardUtils.flipIntoMagazine(FlipComposeActivity.this, magazine, imageUrl, comment);
                    }

                    // The photo stays attached, so the user can tap post again.
                    @Override
                    public void onError(Throwable e) {
                        Toaster.showFailToast(FlipComposeActivity.this, getString(R.string.compose_error_generic));
                    }
                });
    }

    /** While the comment is edited the bottom options shrink to the minimized bar. */
    public void onCommentFocusChange(View v, boolean hasFocus) {
        // The bar stays minimized while a photo is attached, even after the comment loses focus;
        // it expands only when there is neither focus nor a photo.
        showMinimizedBottom(hasFocus || photoPath != null);
    }

    public void onCommentTextChange(CharSequence s, int start, int before, int count) {
        // Typing the first character can enable posting, and deleting the last one can disable it
        // when there is no link or photo.
        updatePostButton();
    }

    public void takePhoto(View v) {
        // cameraPhotoPath is null only when onCreate found no external cache directory.
        if (cameraPhotoPath == null) {
            Toaster.showFailToast(this, getString(R.string.compose_need_sd_card));
            return;
        }
        File photoFile = new File(cameraPhotoPath);
        // An old photo is deleted first so the result file can only be the new capture.
        if (photoFile.exists()) {
            photoFile.delete();
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to the file, so the data intent of
        // the result is never read.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // The base class calls this once, when the camera returns under REQUEST_CAMERA.
        startActivityForResultWithListener(cameraIntent, REQUEST_CAMERA, new ActivityResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // The photo comes from the known output file, not from the result intent.
                    photoPath = cameraPhotoPath;
                    imageFullScreen.setVisibility(View.VISIBLE);
                    new ImageManager.ImageRequestBuilder(FlipComposeActivity.this).load(Uri.fromFile(new File(photoPath)).toString()).loadIntoMediaView(imageFullScreen);
                    // Minimized because a photo is now attached, the same rule
                    // onCommentFocusChange applies.
                    showMinimizedBottom(true);
                    updatePostButton();
                } else {
                    // The earlier photo was deleted before the camera opened, so nothing is attached now.
                    photoPath = null;
                    imageFullScreen.setVisibility(View.GONE);
                    // With photoPath null, only comment focus decides whether the bar stays
                    // minimized.
                    showMinimizedBottom(commentEditText.hasFocus());
                    updatePostButton();
                }
            }
        });
    }

    /** Opens the web view, which flips the page it shows into the same magazine. */
    public void showWebview(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("remoteId", getIntent().getStringExtra("remoteId"));
        // A web view that ends with any other result leaves this screen open and unchanged.
        startActivityForResultWithListener(intent, REQUEST_WEB_VIEW, new ActivityResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // The web view has flipped its page; this compose is done too.
                if (resultCode == Activity.RESULT_OK) {
                    // The result is set before finish, so whoever started this screen also
                    // receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    void showMinimizedBottom(boolean minimized) {
        bottomOptionsLayout.setVisibility(minimized ? View.GONE : View.VISIBLE);
        minimizedBottomLayout.setVisibility(minimized ? View.VISIBLE : View.GONE);
    }

    /** Posting needs a magazine and something to flip: a comment, the link or a photo. */
    void updatePostButton() {
        // For example, an empty comment and no link with a photo attached gives hasContent true,
        // but the button stays disabled while magazine is null.
        boolean hasContent = commentEditText.getText().length() > 0 || linkUrl != null || photoPath != null;
        postButton.setEnabled(magazine != null && hasContent);
    }

    @Override
    public final String getScreenName() {
        return "flip_compose";
    }
}
