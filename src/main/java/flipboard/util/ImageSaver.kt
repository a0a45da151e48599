/*
 * Chains a runtime permission request, an image load and a MediaStore insert into one Rx stream,
 * which ends with a toast on the main thread either way. Every failure along the way ends in the
 * same failure toast: no image, refused permission, a failed load, or an insert that returns null.
 */
package flipboard.util

import android.Manifest
import android.provider.MediaStore
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * Saves an item's image into the device's picture gallery.
 */
object ImageSaver {

    /**
     * Asks for storage access, loads the image at its original size and stores it in the gallery,
     * then reports the result on the activity. The save is logged against the section.
     */
    @JvmStatic
    fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        // Without an image there is nothing to request, so the user sees the failure toast before
        // any permission prompt.
        val image = item.getAvailableImage()
        if (image == null) {
            Toaster.showFailToast(activity, activity.getString(R.string.image_save_failed))
            return
        }
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .flatMap { granted ->
                    if (granted) {
                        // Loads the full-size bitmap, not a scaled one; the observeOn below moves
                        // the gallery insert onto the io scheduler.
                        ImageManager.createBuilder(activity).load(image).getOriginalBitmap()
                    } else {
                        // A refusal becomes an error, so it reaches the failure toast instead of
                        // completing with no message.
                        Observable.error(SecurityException("Storage permission denied"))
                    }
                }
                .observeOn(Schedulers.io())
                .map { bitmap ->
                    MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, item.title ?: "", item.sourceURL)
                            ?: throw IOException("The gallery did not store the image")
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The usage event is sent only after the gallery has returned a location for
                    // the image.
                    UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.save_image, section, item, item.service).submit()
                    Toaster.showCheckToast(activity, activity.getString(R.string.image_saved))
                }, {
                    Toaster.showFailToast(activity, activity.getString(R.string.image_save_failed))
                })
    }
}
