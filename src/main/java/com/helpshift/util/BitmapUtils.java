/*
 * Turns a file path or a resource id into a Bitmap; an absent file gives null rather than an
 * exception.
 */
package com.helpshift.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;

public final class BitmapUtils {
    /**
     * Null when the path is empty, the file is missing, or it does not decode.
     */
    public static Bitmap getBitmapFromFile(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes a bitmap resource; a drawable defined in XML is drawn onto a bitmap of its
     * intrinsic size.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId) {
        // decodeResource gives null for a resource that is not a bitmap image, such as a shape or
        // vector drawable, which is then drawn by hand below.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = resources.getDrawable(resId);
        // Drawables without a natural size report -1; clamping keeps createBitmap from getting a
        // non-positive size, so -1 by -1 becomes 1 by 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
