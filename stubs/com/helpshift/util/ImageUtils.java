// Stand-in for the help-centre SDK's ImageUtils (the SDK is not served by any registry), written
// from AttachmentFragment: a picked image can be used when it decodes as an image.
package com.helpshift.util;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ImageUtils {
    public static boolean isValidImage(Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return false;
        }
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
