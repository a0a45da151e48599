// Stand-in for the help-centre SDK's com.helpshift.support.issues.IssueFactory (the SDK is not
// served by any registry), written from its callers ConversationCreateHandler, AttachmentFragment
// and ScreenshotPreviewFragment: prepares the screenshot of a conversation to be sent as a message
// of its own, finds the file of a picked image and loads it for the preview.
package com.helpshift.support.issues;

import com.helpshift.support.reports.ReportSummary;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.HSLogger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class IssueFactory {
    /**
     * A new message id in the conversation for the screenshot at path. With copy, the screenshot
     * is first copied into the app's files, so the upload doesn't depend on the original staying;
     * if the copy fails, the original is sent.
     */
    public static ReportSummary create(String issueId, String path, boolean copy) {
        String messageId = issueId + "_screenshot_" + UUID.randomUUID();
        if (!copy) {
            return new ReportSummary(messageId, path);
        }
        File dir = new File(ContextProvider.getContext().getFilesDir(), "hs-screenshots");
        dir.mkdirs();
        File target = new File(dir, messageId + "_" + new File(path).getName());
        try (BufferedSink out = Okio.buffer(Okio.sink(target)); Source in = Okio.source(new File(path))) {
            out.writeAll(in);
            return new ReportSummary(messageId, target.getAbsolutePath());
        } catch (IOException e) {
            HSLogger.log("HelpShiftDebug", "Screenshot copy failed, sending the original", e);
            return new ReportSummary(messageId, path);
        }
    }

    /**
     * The file of the image picked (the intent's data): its path in the media store, or for other
     * content a copy in the app's cache; null when it can't be read.
     */
    public static String getImagePath(Activity activity, Intent intent) {
        Uri uri = intent.getData();
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            HSLogger.log("HelpShiftDebug", "No media store path for " + uri, e);
        }
        File copy = new File(activity.getCacheDir(), "hs-picked-" + UUID.randomUUID());
        try (BufferedSink out = Okio.buffer(Okio.sink(copy)); Source in = Okio.source(activity.getContentResolver().openInputStream(uri))) {
            out.writeAll(in);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            HSLogger.log("HelpShiftDebug", "Picked image can't be read: " + uri, e);
            return null;
        }
    }

    /** The image at path, scaled down by powers of two to at most maxSize pixels wide (-1: as it is). */
    public static Bitmap loadBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
