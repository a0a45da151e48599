/*
 * Collects app-wide helpers: picking icon drawables from a service's configured styles, opening
 * URLs in the in-app detail screen, choosing layout direction, sending user changes to a fixed
 * list of packages, preparing images for sharing, walking view trees and posting a flip into a
 * magazine. The outer class's methods are all static, and shared state comes from the
 * FlipboardManager singleton (app context, tokens, current user, network state). Image sharing
 * runs from getImagePathFromUri or scaleImageForShare into saveShareImage, which writes one fixed
 * cache file, so each new share image replaces the one before it. The view helpers recurse down
 * through ViewGroup children or climb through parents, calling back for each match.
 */
package flipboard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView2;
import flipboard.gui.Toaster;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.activation.Activatable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Final holder of static helpers; the nested DetailLinkSpan is the only type here with
 * per-instance data.
 */
public final class FlipboardUtils {
    /** The cache file that getImagePathFromUri writes a shared stream without a path to. */
    public static final String SHARE_IMAGE_FILE_NAME = "share_image.jpg";
    /**
     * Targets of syncUserChange, which sends one broadcast per entry, in this order, by
     * retargeting the same intent with setPackage.
     */
    private static final String[] apiLibPackages = new String[]{"sstream.app", "com.sec.android.magazinewidget", "com.samsung.android.internal.headlines", "com.samsung.android.app.headlines", "com.samsung.android.internal.providers.news", "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app"};
    /**
     * Names isBoxerAppInstalled looks for; they are the same three names that end apiLibPackages,
     * in a different order.
     */
    private static final String[] boxerPackages = {"flipboard.boxer.app", "flipboard.boxer.internal", "flipboard.boxer.debug"};

    /**
     * Keeps each item whose remote id has no matching section, or matches a section the user does
     * not follow, so followed sections drop out; input order is kept and an empty list gives an
     * empty list.
     */
    public static List<FeedItem> removeHiddenItems(List<FeedItem> itemsFromMag) {
        List<FeedItem> visibleFeedItems = new ArrayList<>();
        for (FeedItem feedItem : itemsFromMag) {
            // The current user is fetched again for every item, and the section is found by the
            // item's remote id.
            Section section = FlipboardManager.getInstance().getCurrentUser().findSection(feedItem.getRemoteid());
            if (section == null || !section.isFollowed()) {
                visibleFeedItems.add(feedItem);
            }
        }
        return visibleFeedItems;
    }

    /**
     * Maps the service's likeIconStyle to an action-bar drawable, using the filled variant when
     * liked; a null style counts as "thumbsUp", and an unknown style returns 0, which is not a
     * valid resource id.
     */
    public static int getLikeIconRes(ConfigService service, boolean liked) {
        String likeIconStyle = "thumbsUp";
        if (service.likeIconStyle != null) {
            likeIconStyle = service.likeIconStyle;
        }
        // The string switch is case-sensitive, so "Heart" falls to default and yields 0.
        switch (likeIconStyle) {
            case "heart":
                return liked ? R.drawable.ic_like_tall_filled : R.drawable.ic_like_tall;
            case "thumbsUp":
                return liked ? R.drawable.actionbar_liked : R.drawable.actionbar_like_like;
            case "star":
                return liked ? R.drawable.actionbar_starred : R.drawable.actionbar_like_star;
            case "plusOne":
                return liked ? R.drawable.actionbar_plussed : R.drawable.actionbar_like_plus;
            default:
                return 0;
        }
    }

    /**
     * Only "reblog" and "retweet" map to drawables; a null style falls back to retweet, and any
     * other value returns 0.
     */
    public static int getShareIconRes(ConfigService service) {
        String shareIconStyle = "retweet";
        if (service.shareIconStyle != null) {
            shareIconStyle = service.shareIconStyle;
        }
        if (shareIconStyle.equals("reblog")) {
            return R.drawable.actionbar_reblog;
        }
        if (shareIconStyle.equals("retweet")) {
            return R.drawable.actionbar_retweet;
        }
        return 0;
    }

    public static int getCommentIconRes(ConfigService service) {
        // Calling equals on the literal means a null service id picks the comment icon instead of
        // throwing.
        return "twitter".equals(service.id) ? R.drawable.actionbar_reply : R.drawable.actionbar_comment;
    }

    /**
     * Same style lookup as getLikeIconRes but with no liked state; "star" and any unknown style
     * fall to the star icon, so this never returns 0.
     */
    public static int getSocialLikeIcon(ConfigService service) {
        String likeIconStyle = "thumbsUp";
        if (service.likeIconStyle != null) {
            likeIconStyle = service.likeIconStyle;
        }
        switch (likeIconStyle) {
            case "heart":
                return R.drawable.ic_like_filled;
            case "thumbsUp":
                return R.drawable.social_like;
            case "plusOne":
                return R.drawable.social_plus;
            default:
                return R.drawable.social_star;
        }
    }

    /**
     * The default tint is white when darkOnLightBackground is true and black otherwise, and the
     * checked tint is brand red; both pressed-colour flags are turned off.
     */
    public static void styleChameleonView(FLChameleonImageView chameleonView, boolean darkOnLightBackground, boolean isChecked) {
        Context context = chameleonView.getContext();
        int colorActive = ContextCompat.getColor(context, darkOnLightBackground ? R.color.white : R.color.black);
        int colorChecked = ContextCompat.getColor(context, R.color.brand_red);
        chameleonView.defaultColor = colorActive;
        chameleonView.hasDefaultColor = true;
        chameleonView.checkedColor = colorChecked;
        chameleonView.hasCheckedPressedColor = false;
        chameleonView.hasPressedColor = false;
        // The fields are all set before updateColors, and setChecked comes last, so the checked
        // state is applied once the new colours are in place.
        chameleonView.updateColors();
        chameleonView.setChecked(isChecked);
    }

    public static int getSocialReplyIcon(ConfigService service) {
        // Same id test as getCommentIconRes, but returning the social-sized drawables.
        return "twitter".equals(service.id) ? R.drawable.social_reply : R.drawable.social_comment;
    }

    /**
     * A null style counts as retweet, and anything other than "reblog" also gives the retweet
     * icon.
     */
    public static int getSocialShareIcon(ConfigService service) {
        String shareIconStyle = "retweet";
        if (service.shareIconStyle != null) {
            shareIconStyle = service.shareIconStyle;
        }
        return "reblog".equals(shareIconStyle) ? R.drawable.social_reblog : R.drawable.social_retweet;
    }

    public static int getSocialFlipIcon() {
        return R.drawable.social_flip;
    }

    public static void openDetail(Context context, String targetUrl, String sectionId) {
        // The URL travels as the "detail_open_url" extra on a detail intent built for the given
        // section.
        Intent intent = Navigator.createDetailIntent(context, null, sectionId, true, false, null);
        intent.putExtra("detail_open_url", targetUrl);
        context.startActivity(intent);
    }

    /**
     * Like openDetail but with no section, the wide-viewport extra set to false, and request code
     * 101, the same code DetailLinkSpan.onClick uses, so the caller can match the result.
     */
    public static void openDetailForResult(Activity activity, String targetUrl) {
        Intent intent = Navigator.createDetailIntent(activity, null, null, true, false, null);
        intent.putExtra("detail_open_url", targetUrl);
        intent.putExtra("use_wide_viewport", false);
        activity.startActivityForResult(intent, 101);
    }

    public static void setViewFlag(FLTextView2 textView, int flag) {
        // Casts the text view to View and hands it to ScreenUtil.
        ScreenUtil.setViewFlag((View) textView, flag);
    }

    /**
     * True when the device language is English, or when the localized message differs from the
     * English sentence; a French device whose resource still holds that English sentence gets
     * false.
     */
    public static boolean shouldShowComposeWarning() {
        String warningMessage = FlipboardManager.getInstance().appContext.getString(R.string.compose_clear_msg);
        return Locale.getDefault().getLanguage().equals("en") || !warningMessage.equals("All text and attachments will be removed.");
    }

    public static boolean shouldMirrorLayout() {
        // Mirrors only on non-tablets whose default language code starts with "ar".
        return isRtlLanguage() && !FlipboardManager.getInstance().isTablet();
    }

    public static boolean shouldMirrorLayoutCompat() {
        // Same test as shouldMirrorLayout.
        return isRtlLanguage() && !FlipboardManager.getInstance().isTablet();
    }

    private static boolean isRtlLanguage() {
        // Only the language part of the default locale is checked, by prefix.
        String lang = Locale.getDefault().getLanguage();
        return lang.startsWith("ar");
    }

    /**
     * RTL for a locale string starting with "ar" or "fa", LTR for null or anything else: "fa_IR"
     * gives RTL and "en" gives LTR.
     */
    public static int getLayoutDirectionForLocale(String locale) {
        return (locale == null || (!locale.startsWith("ar") && !locale.startsWith("fa"))) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL;
    }

    // Broadcasts the user change to the api lib packages; without tokens (and not logging out) the tokens are fetched first.
    public static void syncUserChange(String uid, String tuuid, String serviceName, boolean logout) {
        String accessToken = FlipboardManager.getInstance().accessToken;
        String refreshToken = FlipboardManager.getInstance().refreshToken;
        // True only when both the access and refresh tokens are non-null.
        boolean accessTokenValid = (refreshToken == null || accessToken == null) ? false : true;
        // Logout always broadcasts, even when the tokens are null, which then go out as null
        // extras.
        if (accessTokenValid || logout) {
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", uid);
            intent.putExtra("tuuid", tuuid);
            intent.putExtra("service_name", serviceName);
            // Action id extra: 0 for logout, 1 otherwise.
            intent.putExtra("sstream.api.action.id", logout ? 0 : 1);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets packages that have never been launched still
            // receive the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);
            // One intent object is reused; setPackage narrows each send to that package, and the
            // permission argument limits delivery to receivers holding that permission.
            for (String packageName : apiLibPackages) {
                intent.setPackage(packageName);
                FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                // Both tokens are passed through FlipLog.maskTail rather than logged in full.
                FlipLog.log(FlipLog.Level.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]", packageName, uid, serviceName, logout, FlipLog.maskTail(6, accessToken), FlipLog.maskTail(6, refreshToken));
            }
        } else if (uid != null && !uid.equals("0")) {
            // Reached only when tokens are missing and this is not a logout; a null uid or a uid
            // of "0" does nothing. The callbacks only log, and this method does not broadcast
            // after the fetch.
            FlipLog.log(FlipLog.Level.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", uid);
            FlipboardManager.getInstance().fetchApiAccessToken(new FlapService.ResultCallback() {

                @Override
                public final void onSuccess(Object result) {
                    FlipLog.log(FlipLog.Level.DEBUG, "Successfully fetched api accesstoken from flap", new Object[0]);
                }

                @Override
                public final void onError(String message) {
                    FlipLog.log(FlipLog.Level.ERROR, "Failed to fetch api accesstoken from flap: %s", message);
                }
            });
        }
    }

    public static boolean isBoxerAppInstalled() {
        // Any exception from the package manager is swallowed, and the method then returns false.
        try {
            // Every installed package is compared with each boxerPackages name, returning on the
            // first exact match.
            for (PackageInfo packageInfo : FlipboardManager.getInstance().appContext.getPackageManager().getInstalledPackages(0)) {
                for (String boxerPackage : boxerPackages) {
                    if (packageInfo.packageName.equals(boxerPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void trackMagazineOpen(Magazine magazine, String navFrom) {
        // Builds a create/magazine usage event and submits it once all fields are set.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String magRemoteId = magazine.getAuthStrippedRemoteId();
        // Only default magazines get magazine_type, set to "default_" followed by the title.
        if (magazine.magazineIsDefault) {
            event.set(UsageEvent.CommonEventData.magazine_type, ScreenUtil.concat("default_", magazine.title));
        }
        // The type is public_mag when the magazine is visible and private_mag otherwise.
        event.set(UsageEvent.CommonEventData.magazine_id, magRemoteId).set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory).set(UsageEvent.CommonEventData.magazine_name, magazine.title).set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
    }

    public static String scaleImageForShare(Context context, String imgPath, int maxPixelDensity) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        // The ratio of the pixel area to the limit: 4000x3000 is 12,000,000 pixels, which against
        // a limit of 3,000,000 gives 4.
        double imagePixelDensity = (double) ((options.outWidth * options.outHeight) / maxPixelDensity);
        if (imagePixelDensity > 1.0d) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            // EXIF is read from the source file here, because Bitmap.compress writes none;
            // saveShareImage copies selected tags onto the new file.
            ExifInterface exif = new ExifInterface(imgPath);
            // Dividing both sides by the square root shrinks the area by the ratio: sqrt(4) = 2,
            // so 4000x3000 becomes 2000x1500. A ratio of 1 or less returns the original path
            // unchanged.
            double scaleF = Math.sqrt(imagePixelDensity);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (((double) options.outWidth) / scaleF), (int) (((double) options.outHeight) / scaleF), true);
            // The full-size bitmap is freed as soon as it is scaled; the scaled one is recycled
            // inside saveShareImage.
            bitmap.recycle();
            return saveShareImage(context, scaledBitmap, exif);
        }
        return imgPath;
    }

    /**
     * Resolves a Uri to a file path by trying the "_data" column, then uri.getPath(), and finally
     * by decoding the stream into the share cache file; it returns null for a null Uri, an empty
     * cursor, an undecodable stream or any exception.
     */
    public static String getImagePathFromUri(Uri uri, Activity activity) {
        String picturePath = null;
        if (uri == null) {
            return null;
        }
        try {
            // Rewrites this provider authority prefix before querying.
            if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }
            String[] projection = new String[]{"_data"};
            // The activity manages this cursor's lifecycle, which is why it is not closed here.
            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
            String path;
            if (cursor != null) {
                // Throws when the column is absent; the outer catch turns that into a null result.
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                cursor.moveToFirst();
                // With zero rows there is no string to read, so null is returned at once.
                if (cursor.getCount() == 0) {
                    return null;
                }
                path = cursor.getString(columnIndex);
            } else {
                // A null cursor falls back to the Uri's own path, so a file Uri yields its
                // filesystem path.
                path = uri.getPath();
            }
            if (path == null) {
                try {
                    // Reached only when neither source gave a path; the stream is decoded into
                    // memory and saved without EXIF.
                    Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
                    picturePath = bitmap != null ? saveShareImage(activity, bitmap, null) : null;
                } catch (IOException e) {
                    FlipLog.MAIN.warn("Error sharing image to somewhere else, %s", e);
                }
            } else {
                picturePath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picturePath;
    }

    @SuppressLint({"InlinedApi"})
    private static String saveShareImage(Context context, Bitmap bitmap, ExifInterface oldExif) throws IOException {
        File cacheDir = context.getCacheDir();
        StringBuilder outFileName = new StringBuilder(cacheDir.getAbsolutePath());
        // Adds a separator only when the cache path does not already end with '/'.
        if (outFileName.charAt(outFileName.length() - 1) != '/') {
            outFileName.append("/");
        }
        outFileName.append(SHARE_IMAGE_FILE_NAME);
        File outFile = new File(outFileName.toString());
        // Deleting and recreating drops the previous share image before the new one is written.
        outFile.delete();
        outFile.createNewFile();
        compressBitmapToFile(bitmap, outFile);
        bitmap.recycle();
        if (oldExif != null) {
            ExifInterface newExif = new ExifInterface(outFile.getAbsolutePath());
            // Only these tags carry over; copyExifAttributes skips any that the source does not
            // have.
            List<String> outputList = new ArrayList<>();
            outputList.add("FNumber");
            outputList.add("ExposureTime");
            outputList.add("ISOSpeedRatings");
            outputList.add("GPSAltitude");
            outputList.add("GPSAltitudeRef");
            outputList.add("DateTime");
            outputList.add("Flash");
            outputList.add("FocalLength");
            outputList.add("GPSDateStamp");
            outputList.add("GPSLatitude");
            outputList.add("GPSLatitudeRef");
            outputList.add("GPSLongitude");
            outputList.add("GPSLongitudeRef");
            outputList.add("GPSProcessingMethod");
            outputList.add("GPSTimeStamp");
            outputList.add("ImageLength");
            outputList.add("ImageWidth");
            outputList.add("Make");
            outputList.add("Model");
            outputList.add("Orientation");
            outputList.add("WhiteBalance");
            copyExifAttributes(oldExif, newExif, outputList);
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Copies each listed tag that has a value, then a single saveAttributes rewrites the file;
     * failures propagate.
     */
    private static void copyExifAttributes(ExifInterface oldExif, ExifInterface newExif, List<String> copyAttributesList) throws IOException {
        for (String attribute : copyAttributesList) {
            String value = oldExif.getAttribute(attribute);
            if (value != null) {
                newExif.setAttribute(attribute, value);
            }
        }
        newExif.saveAttributes();
    }

    /**
     * Returns the first email-shaped substring found in the names of accounts of this type, or
     * null when there is none, when access is denied, or when anything else is thrown.
     */
    public static String getGoogleAccountEmail(Context context) {
        String email = null;
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            int length = accounts.length;
            for (int i = 0; i < length; i++) {
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(accounts[i].name);
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            FlipLog.MAIN.debugThrowable(t);
        }
        return email;
    }

    /**
     * Depth-first, pre-order walk over the descendants, not the parent itself; a matching
     * ViewGroup is reported before its own children are visited. The raw cast is safe because
     * isInstance has already checked the type.
     */
    public static <T extends View> void forEachChildOfType(ViewGroup parent, Class<T> viewType, ViewCallback<T> callback) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (viewType.isInstance(child)) {
                ((ViewCallback) callback).onView(child);
            }
            if (child instanceof ViewGroup) {
                forEachChildOfType((ViewGroup) child, viewType, callback);
            }
        }
    }

    /**
     * Climbs the parents, calls back once on the first ancestor of the given type and stops; it
     * also stops, with no callback, at a parent that is not a View or at a non-matching ancestor
     * that is not a ViewGroup.
     */
    public static <T extends View> void findAncestorOfType(View child, Class<T> viewType, ViewCallback<T> callback) {
        if (child instanceof ViewGroup) {
            ViewGroup current = (ViewGroup) child;
            while (current.getParent() instanceof View) {
                View ancestor = (View) current.getParent();
                if (viewType.isInstance(ancestor)) {
                    ((ViewCallback) callback).onView(ancestor);
                    return;
                } else if (ancestor instanceof ViewGroup) {
                    current = (ViewGroup) ancestor;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Shows the parsed HTML, then swaps each URLSpan for a DetailLinkSpan over the same range so
     * that taps open the in-app detail view; LinkMovementMethod is installed only when at least
     * one link exists, and empty text stops after setText.
     */
    public static void setHtmlTextWithLinks(TextView textView, String html) {
        Spanned htmlString = Html.fromHtml(html);
        textView.setText(htmlString);
        if (htmlString.length() > 0) {
            URLSpan[] urlSpans = htmlString.getSpans(0, htmlString.length() - 1, URLSpan.class);
            if (urlSpans.length > 0) {
                for (URLSpan span : urlSpans) {
                    // Span positions come from the first parse; they still hold in each copy
                    // because the characters never change.
                    int start = htmlString.getSpanStart(span);
                    int end = htmlString.getSpanEnd(span);
                    DetailLinkSpan detailSpan = new DetailLinkSpan(span.getURL());
                    // Each pass copies the text currently shown, so the spans swapped in earlier
                    // passes are kept.
                    SpannableString spannableString = new SpannableString(textView.getText());
                    spannableString.removeSpan(span);
                    spannableString.setSpan(detailSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableString);
                }
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static void layoutWithAnimation(View view, Rect span, int time, Rect startSpan) {
        layoutWithAnimationCallback(view, span, time, startSpan, null);
    }

    public static void layoutWithAnimationCallback(View view, Rect span, int time, Rect startSpan, Runnable completion) {
        // When the top-left corner already matches, the view is laid out at once, which may still
        // change its size, and the completion is posted to run later rather than inline; for
        // example, a view at (0,0) with target (0,0,100,50) takes this branch.
        if (view.getLeft() == span.left && view.getTop() == span.top) {
            view.layout(span.left, span.top, span.right, span.bottom);
            if (completion != null) {
                FlipboardManager.getInstance().post(completion);
            }
        } else {
            // Otherwise the animator receives the completion; no reference to it is kept here.
            new FlAnimator.ViewMoveAnimator(view, time, span, startSpan, completion);
        }
    }

    public static void resetAppState() {
        // Clears both the image disk cache and the download cache.
        ImageManager.flushDiskCache();
        DownloadCache.evictCache();
    }

    public static void checkUiThread(String method) {
        // Does not throw; off the UI thread it reports a non-fatal RuntimeException and the caller
        // carries on.
        if (!ScreenUtil.isUiThread(method)) {
            CrashReporter.reportNonFatal(new RuntimeException("checkUIThread failed"), null);
        }
    }

    /**
     * Tries the item's target, then the section meta's, then the current user's magazine matching
     * the section's TOC remote id; the item may be null, and the result is null when all three
     * miss.
     */
    public static String getMagazineTarget(Section section, FeedItem item) {
        String magazineTarget = null;
        if (item != null) {
            magazineTarget = item.getMagazineTarget();
        }
        if (magazineTarget == null) {
            magazineTarget = section.getMeta().getMagazineTarget();
        }
        if (magazineTarget == null) {
            Magazine magazine = FlipboardManager.getInstance().getCurrentUser().findMagazine(section.tocSection.getRemoteid());
            if (magazine != null) {
                return magazine.magazineTarget;
            }
        }
        return magazineTarget;
    }

    /**
     * JPEG at quality 80; the stream is closed in finally, and IOExceptions are logged rather than
     * rethrown, so callers cannot tell that a write failed.
     */
    public static void compressBitmapToFile(Bitmap bitmap, File file) {
        try {
            OutputStream outStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            } finally {
                outStream.close();
            }
        } catch (IOException e) {
            FlipLog.MAIN.warnThrowable(e);
        }
    }

    /**
     * Posts a compose request with the magazine target as its only item, on the IO scheduler,
     * bound to the activity lifecycle and observed on the main thread, wrapped in a cancelable
     * progress dialog.
     */
    public static void flipIntoMagazine(final FlipboardActivity activity, final Magazine magazine, String flipText, String tuuid) {
        List<String> items = new ArrayList<>();
        items.add(magazine.magazineTarget);
        Observable observable = FlipboardManager.getInstance().getFlapClient().getClient().compose(tuuid, magazine.service, flipText, magazine.remoteid, items, null).subscribeOn(Schedulers.io()).map(new Func1() {

            @Override
            public final Object call(Object o) {
                FlapObjectResult result = (FlapObjectResult) o;
                // A successful result is cast to String; a failed one throws, which reaches
                // onError.
                if (result.success) {
                    return (String) result.result;
                }
                throw new RuntimeException("Flap returned false");
            }
        }).compose(LifecycleTransformers.bindActivityLifecycle(activity)).observeOn(AndroidSchedulers.mainThread());
        FlipboardActivity.ProgressOptions progress = activity.progressBuilder().withMessage(R.string.sending);
        // Lets the user dismiss the progress dialog.
        progress.cancelable = true;
        observable.compose(progress.createTransformer()).subscribe(new EmptyObserver() {

            @Override
            public final void onNext(Object n) {
                Toaster.show(activity, String.format(activity.getApplicationContext().getString(R.string.flipped_into_format), new Object[]{magazine.title}));
                // Magazines are refetched so the user's list reflects the new flip.
                FlipboardManager.getInstance().getCurrentUser().fetchMagazines();
            }

            @Override
            public final void onCompleted() {
                // The activity finishes with RESULT_OK only after completion, so on an error it
                // stays open showing the banner.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public final void onError(Throwable e) {
                String errorStr;
                // The message depends on connectivity at the moment of the error: generic when
                // connected, offline otherwise.
                if (FlipboardManager.getInstance().getNetworkManager().getConnected()) {
                    errorStr = activity.getString(R.string.flip_error_generic);
                } else {
                    errorStr = activity.getString(R.string.flip_error_offline);
                }
                activity.getStatusBanner().showWithIcon(R.drawable.progress_fail, errorStr);
            }
        });
    }

    public static String buildUserAgent(String defaultUserAgent) {
        // Appends " Flipboard/<version>" to the given agent, and ", Android" is added when
        // "Android" appears nowhere (case-sensitive): "Agent" becomes "Agent Flipboard/<version>,
        // Android".
        String finalUserAgent = Formatter.format("%s Flipboard/%s", new Object[]{defaultUserAgent, FlipboardManager.getInstance().getVersionName()});
        if (!finalUserAgent.contains("Android")) {
            return finalUserAgent + ", Android";
        }
        return finalUserAgent;
    }

    public static void showStyledSnackbar(View rootView, Context context, int stringId, Snackbar.Callback onDismiss) {
        // A short snackbar with a brand-red background and a bold message typeface; the dismiss
        // callback is optional.
        Snackbar bar = Snackbar.make(rootView, stringId, Snackbar.LENGTH_SHORT);
        View view = bar.getView();
        int bgColor = ContextCompat.getColor(context, R.color.brand_red);
        view.setBackgroundColor(bgColor);
        TextView messageTextView = (TextView) view.findViewById(R.id.snackbar_text);
        messageTextView.setTypeface(FlipboardManager.getInstance().getBoldTypeface());
        if (onDismiss != null) {
            bar.addCallback(onDismiss);
        }
        bar.show();
    }

    /**
     * Sets the state on the root and, while the view is a FlipView, on each current page down the
     * chain, then recurses into the children of the last view reached; pages of a FlipView that
     * are not current are never visited.
     */
    public static void propagateFlipViewState(View rootView, boolean showing) {
        View view = rootView;
        while (true) {
            if (view instanceof Activatable) {
                ((Activatable) view).setActive(showing);
            }
            if (!(view instanceof FlipView)) {
                break;
            }
            view = ((FlipView) view).getCurrentView();
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                propagateFlipViewState(viewGroup.getChildAt(i), showing);
            }
        }
    }

    // Link span that opens its URL in the in-app detail view instead of an external browser.
    public static final class DetailLinkSpan extends URLSpan {
        /**
         * Always null, so the detail intent is built without a section.
         */
        private final String sectionId = null;

        public DetailLinkSpan(String url) {
            super(url);
        }

        @Override
        public final void onClick(View view) {
            // Same request code 101 and URL extra as openDetailForResult, but without the
            // wide-viewport extra.
            Intent intent = Navigator.createDetailIntent(view.getContext(), null, sectionId, true, false, null);
            intent.putExtra("detail_open_url", getURL());
            ((FlipboardActivity) view.getContext()).startActivityForResult(intent, 101);
        }
    }
}
