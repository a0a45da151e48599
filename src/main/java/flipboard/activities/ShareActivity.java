/*
 * Turns an incoming share intent into a flip prompt shown in a bottom sheet over an otherwise
 * blank screen, or passes it on to the compose screen. onCreate gathers the target section, the
 * shared text and the attached stream, and drops any stream that resolves to a file inside this
 * app's data directory. A plain-text file is read in as the text, and any other local file becomes
 * the image to attach. The first link found in the text takes priority over the image. Each item
 * is handed to showFeedItem, and anything else is forwarded with its extras to ComposeActivity.
 * Without extras, onCreate sets no content.
 */
package flipboard.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FlipUIController;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.WebUtils;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipboardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareActivity extends FlipboardActivity {
    /**
     * Source label passed to usage tracking and FlipUIController; defaults to "other_app" when the
     * intent has no such extra.
     */
    private String navigatingFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the reported time comes before the base activity's
        // own setup.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ShareActivity");

        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, in which case nothing further
        // is set up.
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bottomSheetEnabled = true;
            // The empty View leaves only the bottom sheet visible; the sheet background is made
            // transparent and its default view transformer is cleared.
            setContentView(new View(this));
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            bottomSheet.setDefaultViewTransformer(null);
            Section section = null;
            // Without this extra the item is shown with a null section.
            if (extras.containsKey("extra_section_id")) {
                String sectionId = extras.getString("extra_section_id");
                User currentUser = handler.getCurrentUser();
                section = currentUser.findSection(sectionId);
            }
            navigatingFrom = extras.getString("flipboard.extra.navigating.from", "other_app");
            String text = extras.getString(Intent.EXTRA_TEXT);
            String pathToImageToAttach = null;
            Uri pathOrUrl = (Uri) extras.get(Intent.EXTRA_STREAM);
            // A private stream is removed from the extras themselves, so ComposeActivity never
            // receives it when the extras are forwarded below.
            if (pathOrUrl != null && isAppPrivateFile(pathOrUrl)) {
                extras.remove(Intent.EXTRA_STREAM);
                pathOrUrl = null;
            }
            log.info("User wants to share this text: " + text);
            log.info("and these are the extras %s", extras);
            if (pathOrUrl != null) {
                log.info("User wants to share this URI: %s", pathOrUrl);
                // The result is either a local file path or an http(s) address, and each is
                // handled separately below.
                String imagePathFromUri = FlipboardUtils.getImagePathFromUri(pathOrUrl, this);
                // A local path resolved from any URI is dropped the same way when it lies inside
                // this app's own data directory, except the cache copy getImagePathFromUri itself
                // writes for streams without a path.
                if (imagePathFromUri != null && !imagePathFromUri.startsWith("http://") && !imagePathFromUri.startsWith("https://")
                        && !imagePathFromUri.equals(new File(getCacheDir(), FlipboardUtils.SHARE_IMAGE_FILE_NAME).getAbsolutePath())
                        && isAppPrivateFile(Uri.fromFile(new File(imagePathFromUri)))) {
                    extras.remove(Intent.EXTRA_STREAM);
                    imagePathFromUri = null;
                }
                if (imagePathFromUri != null) {
                    if (!imagePathFromUri.startsWith("http://") && !imagePathFromUri.startsWith("https://")) {
                        File file = new File(imagePathFromUri);
                        String mimeType = WebUtils.detectMimeType(file);
                        // Only a text/plain file is read as text; any other type, including one
                        // whose type could not be detected, is treated as an image.
                        if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                            log.info("User wants to share a text file, trying to read it: %s", imagePathFromUri);
                            int maxTextLength = 10000;
                            char[] buffer = new char[maxTextLength];
                            BufferedReader bufferedReader = null;
                            try {
                                bufferedReader = new BufferedReader(new FileReader(file));
                                boolean more = false;
                                // A single read of at most 10000 chars; if it fills the buffer,
                                // the last char is replaced by a marker. For example, a 15000-char
                                // file returns 10000, more becomes true, and buffer[9999] is
                                // overwritten.
                                if (bufferedReader.read(buffer, 0, maxTextLength) == maxTextLength) {
                                    more = true;
                                }
                                if (more) {
                                    buffer[maxTextLength - 1] = (char) 8230;
                                }
                            } catch (IOException e) {
                                Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, e);
                            } finally {
                                try {
                                    if (bufferedReader != null) {
                                        bufferedReader.close();
                                    }
                                } catch (IOException e) {
                                    Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, e);
                                }
                            }
                            // The file contents replace any EXTRA_TEXT, and are then searched for
                            // links like ordinary shared text.
                            text = new String(buffer);
                        } else {
                            log.info("User wants to share this image: %s", imagePathFromUri);
                            pathToImageToAttach = imagePathFromUri;
                        }
                    } else {
                        // A web address is searched for links like shared text
                        text = imagePathFromUri;
                    }
                }
            }
            String urlToShare = null;
            // Only the first element yielded by the set's iterator is used, so a text with several
            // links shares one of them.
            if (text != null) {
                Set<String> urls = ScreenUtil.findLinks(text, 0);
                if (urls.size() > 0) {
                    urlToShare = urls.iterator().next();
                }
            }

            // A link wins over an image when both are present; with neither, the remaining extras
            // go to the compose screen.
            if (urlToShare != null || pathToImageToAttach != null) {
                if (urlToShare != null) {
                    FeedItem linkItem = new FeedItem();
                    linkItem.setSourceURL(urlToShare);
                    showFeedItem(section, linkItem);
                } else {
                    // User wants to post an image
                    Uri uri = Uri.parse(pathToImageToAttach);
                    // A bare path such as "/storage/pic.jpg" has no scheme and parses as relative,
                    // so it becomes an image item. A path that parses with a scheme shows the
                    // error banner and ends the activity.
                    if (uri.isRelative()) {
                        FeedItem feedItem = new FeedItem();
                        feedItem.setSourceURL(pathToImageToAttach);
                        feedItem.setType("image");
                        showFeedItem(section, feedItem);
                    } else {
                        getStatusBanner().showWithIcon(R.drawable.progress_fail, getString(R.string.flip_error_generic));
                        finish();
                    }
                }
            } else {
                Intent intent = new Intent(this, ComposeActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Only URIs with a "file" scheme or no scheme can count as private, so a content URI always
     * returns false. Canonical paths resolve ".." and symlinks before comparing. The separator
     * suffix keeps a sibling directory whose name starts with the data directory name from
     * matching; for example, dataDir "/data/x/app" does not match "/data/x/app2/f". An IOException
     * while resolving treats the file as private.
     */
    private boolean isAppPrivateFile(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Shows the flip UI for item in the bottom sheet; the activity finishes once the sheet is
     * dismissed.
     */
    private void showFeedItem(final Section section, FeedItem item) {
        // Without a source URL, only the error banner is shown and the activity is not finished
        // here.
        if (item.getSourceURL() != null) {
            UsageTracker.tapFlipEvent(navigatingFrom).submit();

            // When the flip completes, the sheet is dismissed, and the dismissal listener added
            // below then finishes the activity.
            FlipUIController controller = new FlipUIController(this, section, item, navigatingFrom, new FlipUIController.OnFlipFinishedListener() {
                @Override
                public void onFlipFinished() {
                    bottomSheet.dismissSheet((Runnable) null);
                }
            });
            controller.commentaryListener = new FlipUIController.OnCommentaryFocusListener() {
                @Override
                public void onCommentaryFocus() {
                    bottomSheet.expandSheet();
                }
            };
            // The keyboard is hidden whenever the sheet leaves the expanded state. The listener
            // removes itself once the sheet is hidden.
            bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State newSheetState) {
                    if (newSheetState != BottomSheetLayout.State.EXPANDED) {
                        ScreenUtil.hideKeyboard(ShareActivity.this);
                    }
                    if (newSheetState == BottomSheetLayout.State.HIDDEN) {
                        bottomSheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
            // Posted to run later on the UI thread instead of inside onCreate.
            bottomSheet.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.setPeekSheetTranslation(0);
                    bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
                        @Override public void onDismissed(BottomSheetLayout bottomSheet) {
                            // Passing zero to overridePendingTransition removes the exit
                            // animation, and the listener detaches itself so it runs once.
                            finish();
                            overridePendingTransition(0, 0);
                            bottomSheet.removeOnSheetDismissedListener(this);
                        }
                    });
                    bottomSheet.showWithSheetView(controller.rootView);
                }
            });
        } else {
            getStatusBanner().showWithIcon(R.drawable.progress_fail, getString(R.string.flip_error_generic));
        }
    }

    @Override
    public final String getScreenName() {
        return "share";
    }

    @Override
    protected void onResume() {
        // Like onCreate, the time is recorded before the superclass call.
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ShareActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ShareActivity");
        super.onStart();
    }
}
