/*
 * Lets the user pick a profile avatar when they tap the given ImageView, and shows the result in
 * that view. The tap builds a dialog of menu options: take a photo, choose from the gallery, reuse
 * another connected account's picture, or remove the current one. Camera and gallery images load
 * as bitmaps, are rotated upright using EXIF when a file path is known, and are compressed to
 * JPEG. They are then uploaded on the IO scheduler, and the returned URL becomes imageUrl. Every
 * path that ends the choice goes through finishChooser, which calls onChooseComplete.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfigs
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ImageManager
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

class AvatarChooserComponent(private val flipboardActivity: FlipboardActivity, private val imageView: ImageView, private val onChooseComplete: () -> Unit) {

    /**
     * Current avatar URL, or null when there is none; it changes only through updateImageUrl, so
     * the field and the ImageView stay in sync.
     */
    var imageUrl: String? = null
        private set
    init {
        // The starting value is the flipboard account's picture; a missing account or image gives
        // null and shows the add-photo placeholder.
        val account = FlipboardManager.instance.currentUser.getAccountForService("flipboard")
        updateImageUrl(account?.profileImageUrl)

        imageView.setOnClickListener {

            // The list is rebuilt on every tap, so account options and the remove option reflect
            // the state at that moment.
            val options = ArrayList<MenuOption>()

            options.add(MenuOption.ResourceMenuOption(R.string.take_photo, R.drawable.camera) {
                // The file name is the current time in milliseconds plus .jpg; if createCacheFile
                // returns null, this option does nothing.
                val imageFile = ScreenUtil.createCacheFile(flipboardActivity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
                if (imageFile != null) {
                    val imageUri = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.share_file_provider_authorities), imageFile)
                    val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

                    // Every activity that can handle the capture intent gets read and write
                    // access, so whichever camera app runs can write into the FileProvider URI.
                    val resInfoList = flipboardActivity.packageManager.queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        flipboardActivity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Permissions are revoked whatever the result code; only RESULT_OK uploads,
                    // and it passes the file path so EXIF orientation can be read.
                    flipboardActivity.startActivityForResultWithListener(takePhotoIntent, 123, FlipboardActivity.ActivityResultListener { resultCode, _ ->
                        flipboardActivity.revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == Activity.RESULT_OK) {
                            uploadFromUri(imageUri, imageFile.absolutePath)
                        }
                    })
                }
            })

            options.add(MenuOption.ResourceMenuOption(R.string.choose_existing_photo, R.drawable.photos) {
                val albumIntent = Intent()
                albumIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                albumIntent.type = "image/*"
                albumIntent.action = Intent.ACTION_GET_CONTENT
                // Gallery picks pass a null path, so no EXIF rotation is applied to them.
                flipboardActivity.startActivityForResultWithListener(albumIntent, 124) { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        uploadFromUri(data?.data, null)
                    }
                }
            })

            // For each service other than "flipboard", this adds an option when the user has an
            // account there with a non-null picture. For example, two connected services where one
            // has no picture yield one option.
            options.addAll(ServiceConfigs.getServicesById().values
                    .filter { it.name != "flipboard" }
                    .mapNotNull { FlipboardManager.instance.currentUser.getAccountForService(it.id) }
                    .filter { it.profileImageUrl != null }
                    .map { account ->
                        val accountImageUrl = account.profileImageUrl
                        // Choosing another account's picture uses its URL directly, with no
                        // upload, and closes the dialog.
                        MenuOption.AccountMenuOption(account.name, accountImageUrl) {
                            ImageManager.createBuilder(flipboardActivity).transform().load(accountImageUrl).loadInto(imageView)
                            updateImageUrl(accountImageUrl)
                            finishChooser(true)
                        }
                    })

            // Remove is offered only while an avatar is set.
            if (imageUrl != null) {
                options.add(MenuOption.ResourceMenuOption(R.string.remove_photo, R.drawable.icon_remove) {
                    updateImageUrl(null)
                    finishChooser(true)
                })
            }

            // The dialog's tag is what finishChooser later uses to find and dismiss it.
            AlertDialogFragment().apply {
                setTitle(R.string.compose_screen_pick_source)
                setAdapter(OptionsAdapter(options))
                setListener(ChooserDismissListener())
            }.show(flipboardActivity.supportFragmentManager, "dialog_avatar_chooser_source")
        }
    }


    /**
     * Null shows the add-photo drawable; otherwise the URL is loaded over that same drawable as a
     * placeholder.
     */
    private fun updateImageUrl(newImageUrl: String?) {
        this.imageUrl = newImageUrl
        if (newImageUrl == null) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageManager.createBuilder(flipboardActivity)
                    .transform()
                    .placeholder(R.drawable.ic_add_a_photo_circle)
                    .load(newImageUrl)
                    .loadInto(imageView)
        }
    }

    /**
     * A null URI, such as a gallery result without data, is ignored. Otherwise a 256 by 256 bitmap
     * is requested and delivered on the computation scheduler to AvatarUploadCallback.
     */
    private fun uploadFromUri(uri: Uri?, path: String?) {
        if (uri != null) {
            ImageManager.createBuilder(flipboardActivity).load(uri.toString()).loadBitmap(256, 256).observeOnComputation().subscribe(AvatarUploadCallback(path))
        }
    }

    /**
     * Menu actions pass true to close the dialog themselves; the dismiss listener passes false
     * because the dialog is already closing. onChooseComplete runs on every call.
     */
    private fun finishChooser(dismissDialog: Boolean) {
        if (dismissDialog) {
            (flipboardActivity.supportFragmentManager
                    .findFragmentByTag("dialog_avatar_chooser_source") as? AlertDialogFragment)?.dismiss()
        }

        onChooseComplete()
    }

    /**
     * Receives the loaded bitmap off the main thread, straightens it, compresses it, and starts
     * the upload; path is non-null only for camera captures.
     */
    private inner class AvatarUploadCallback(private val path: String?) : ErrorLoggingSubscriber<Any>() {


        override fun onNext(element: Any) {
            var bitmap = element as Bitmap

            // onNext runs after observeOnComputation, so the progress dialog is posted through
            // FlipboardManager rather than shown directly.
            FlipboardManager.instance.post({ flipboardActivity.progressBuilder().show() })

            if (path != null) {
                val exif = ExifInterface(path)
                // A missing tag reads as 0; that value, and every orientation other than the three
                // rotations, leaves the bitmap unchanged.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateBitmap(bitmap, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateBitmap(bitmap, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateBitmap(bitmap, 270f)
                }
            }
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 85 JPEG, held entirely in memory as the upload body.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
            val imageBytes = byteArrayOutputStream.toByteArray()

            val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes)
            // The request runs on IO and results arrive on the main thread, so UploadSubscriber
            // can update views and dialogs directly.
            observeOnMainThread(subscribeOnIo(FlipboardManager.instance.flapClient.client
                    .uploadAvatarImage(requestFile))).subscribe(UploadSubscriber())
        }


        /**
         * Image loading failures hop to the UI thread to close the progress dialog and show the
         * bad-image banner.
         */
        override fun onError(e: Throwable) {
            FlipboardManager.instance.runOnUiThread {
                flipboardActivity.dismissProgress()
                flipboardActivity.statusBanner.showWithIcon(0, flipboardActivity.getString(R.string.upload_bad_image))
            }
        }

        private inner class UploadSubscriber : ErrorLoggingSubscriber<Any>() {


            /**
             * The result is expected to be the uploaded image's URL string, which becomes the new
             * imageUrl and is loaded into the view.
             */
            override fun onNext(element: Any) {
                val uploadResult = element as FlapObjectResult<*>
                updateImageUrl(uploadResult.result as String)
                flipboardActivity.dismissProgress()
                finishChooser(true)
            }


            override fun onError(e: Throwable) {
                super.onError(e)
                flipboardActivity.dismissProgress()
                flipboardActivity.statusBanner.showWithIcon(0, flipboardActivity.getString(R.string.upload_bad_image))
            }
        }
    }


    /**
     * Closing the dialog any way, including by backing out, still reports completion.
     */
    private inner class ChooserDismissListener : DialogListenerAdapter() {
        override fun onDismiss(fragment: DialogFragment) {
            finishChooser(false)
        }
    }

    /**
     * The holder keeps its bound option so a click runs that option's action; before binding,
     * option is null and a click does nothing.
     */
    private inner class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)) {
        internal val iconView: ImageView
        internal val textView: TextView
        internal var option: MenuOption? = null

        init {
            iconView = itemView.findViewById<View>(R.id.avatar_chooser_option_row_icon) as ImageView
            textView = itemView.findViewById<View>(R.id.avatar_chooser_option_row_text) as TextView
            itemView.setOnClickListener { option?.action?.invoke() }
        }
    }


    private inner class OptionsAdapter internal constructor(private val options: List<MenuOption>) : RecyclerView.Adapter<AvatarChooserComponent.OptionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            val option = this.options[position]
            holder.option = option
            // Account options show a remote avatar and a literal name, while resource options use
            // a drawable and a string resource.
            when (option) {
                is MenuOption.AccountMenuOption -> {
                    ImageManager.createBuilder(flipboardActivity).transform().load(option.accountAvatarUrl).loadInto(holder.iconView)
                    holder.textView.text = option.optionName
                }
                is MenuOption.ResourceMenuOption -> {
                    holder.iconView.setImageResource(option.iconResId)
                    holder.textView.setText(option.titleResId)
                }
            }
        }

        override fun getItemCount(): Int {
            return this.options.size
        }
    }

    companion object {
        /**
         * Returns a new bitmap rotated by angle degrees with filtering on; a 90 degree turn makes
         * a 400x300 source 300x400.
         */
        fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                    matrix, true)
        }
    }
}
