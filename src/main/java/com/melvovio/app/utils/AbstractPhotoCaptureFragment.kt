/*
 * Lets a fragment get a photo from the camera or from the system document picker, first asking for
 * camera or storage permission when needed. It then decodes the image on a worker thread, writes a
 * JPEG copy into the app's external Pictures directory and hands the file and a bitmap scaled to a
 * 1500-pixel longer side to the subclass. Control runs from showImageSourceOptions or the start
 * methods, through onRequestPermissionsResult when a permission had to be asked for, to
 * launchCamera or launchGalleryPicker, and returns in onActivityResult keyed by request code. The
 * lateinit fields carry the temp file name, source Uri and bitmaps between these steps, so a
 * result can only be handled after a launch method has set them in the same fragment instance.
 */
package com.melvovio.app.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.melvovio.app.AppFragment
import com.melvovio.app.views.AlertDialogHelper
import com.melvovio.nhfsbleedingdisordersconference300000911.R
import com.melvovio.app.utils.Analytics.AnalyticsLogger
import settings.AppSettings
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Subclasses implement onImageReady, which is always called on the main looper once the JPEG copy
 * exists on disk.
 */
abstract class AbstractPhotoCaptureFragment : AppFragment() {

    /**
     * Emptied by clearViewMap when the view is destroyed.
     */
    private val viewMap = mutableMapOf<Int, View>()
    /**
     * Written by the worker thread in onActivityResult and read in the main-looper handler after
     * the message is sent. Reading it earlier throws because it is lateinit.
     */
    private lateinit var capturedImgFile: File
    /**
     * Set to a fresh tmp_<millis>.jpg name by each launch method and reused when the result
     * arrives, so the saved copy gets the name chosen at launch.
     */
    private lateinit var tmpPictureName: String
    /**
     * Holds the FileProvider output Uri for the camera flow, or the picked document Uri for the
     * gallery flow.
     */
    private lateinit var captureImgUri: Uri
    private lateinit var capturedBitmap: Bitmap
    private lateinit var reScaledBitmap: Bitmap

    /**
     * compressedImg is the bitmap rescaled by scaleToFit, not the full-size image written to
     * imgFile.
     */
    abstract fun onImageReady(imgFile: File, compressedImg: Bitmap)

    /**
     * Both getMaxWidth and getMaxHeight must return a positive value for loadBitmap to use the
     * bounded Glide decode. The default of 0 selects the full-size decode, followed by EXIF
     * orientation correction in the camera flow.
     */
    open fun getMaxWidth(): Int {
        return 0
    }

    open fun getMaxHeight(): Int {
        return 0
    }

    /**
     * When the camera permission is missing, this only sends the request. The camera is then
     * opened from onRequestPermissionsResult under PERMISSION_CAMERA_REQUEST_CODE. activity!!
     * throws if the fragment is detached.
     */
    protected fun startCameraCapture() {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_CAMERA_REQUEST_CODE,
            )
        } else {
            launchCamera(activity!!)
        }
    }

    /**
     * Mirrors startCameraCapture. After a storage permission request, the picker is opened from
     * onRequestPermissionsResult.
     */
    protected fun startGalleryImport() {
        if (FileSupport.shouldRequestStoragePermission(requireActivity())) {
            FileSupport.requestStoragePermission(requireActivity(), PERMISSION_STORAGE_REQUEST_CODE)
        } else {
            launchGalleryPicker(activity!!)
        }
    }

    /**
     * Takes height before width, the reverse of createScaledBitmap, and scales without bilinear
     * filtering. Fractional sizes are truncated by toInt.
     */
    private fun scaleBitmapTo(height: Float, width: Float, bitmap: Bitmap): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), false)

    /**
     * Encodes the whole bitmap to JPEG at quality 50 in memory, then writes the bytes.
     * FileOutputStream truncates an existing file, so a second save with the same name replaces
     * the content. IO errors propagate to the caller.
     */
    protected fun saveBitmapToFile(destinationFile: File, bitmap: Bitmap) {
        destinationFile.createNewFile()
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)
        val bitmapdata = bos.toByteArray()
        val fos = FileOutputStream(destinationFile)
        fos.write(bitmapdata)
        fos.flush()
        fos.close()
    }

    /**
     * The Glide branch blocks in get() and returns directly from the function, so callers must run
     * it off the main thread. centerInside with override fits the image inside the bounds, keeping
     * its aspect ratio: 4000×3000 with bounds 1000×1000 becomes 1000×750.
     */
    fun loadBitmap(context: Context, imageUri: Uri): Bitmap? {
        val bitmap = if (getMaxWidth() > 0 && getMaxHeight() > 0) {
            return Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .override(getMaxWidth(), getMaxHeight())
                .centerInside()
                .submit()
                .get()
        } else {
            // ImageDecoder needs API 28. Older versions fall back to BitmapFactory, which returns
            // null for data it cannot decode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(
                    context.contentResolver,
                    imageUri,
                )

                ImageDecoder.decodeBitmap(source)
            } else {
                context.contentResolver.openInputStream(imageUri).use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }
        }

        return bitmap
    }

    /**
     * Returns null when the fragment has no activity.
     */
    private fun getPicturesDir(): File? {
        return activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider is registered
     * under this authority.
     */
    private fun getFileProviderAuthority(): String {
        return "${context!!.packageName}.fileprovider"
    }

    /**
     * A Uri without an authority skips everything and yields null. Otherwise the whole image is
     * decoded and re-inserted into the MediaStore, and the new Uri is returned. A
     * FileNotFoundException is logged and also yields null.
     */
    private fun resolveImageUri(context: Context, uri: Uri): Uri? {
        uri.authority?.let {
            var inputStream: InputStream? = null

            try {
                inputStream = context.contentResolver.openInputStream(uri)
                val bmp = BitmapFactory.decodeStream(inputStream)
                return saveBitmapToMediaStore(context, bmp)
            } catch (e: FileNotFoundException) {
                AppConfig2.Log2.log("TC: AF", "Error while getting image URI : ${e.message}")
            } finally {
                try {
                    // inputStream stays null if openInputStream threw before assigning it.
                    inputStream?.close()
                } catch (e: IOException) {
                    AppConfig2.Log2.log("TC: AF", "Error while getting image URI : ${e.message}")
                }
            }
        }

        return null
    }

    /**
     * insertImage stores the bitmap as a new MediaStore image titled "Title" and returns its
     * content Uri as a string, which is parsed here.
     */
    private fun saveBitmapToMediaStore(context: Context, bm: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path =
            MediaStore.Images.Media.insertImage(context.contentResolver, bm, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Millisecond timestamps keep names distinct between captures started at different times.
     */
    private fun createTempFileName() = "tmp_${System.currentTimeMillis()}.jpg"

    /**
     * The camera app writes the full-size photo to the FileProvider Uri passed as EXTRA_OUTPUT. A
     * missing camera app only prints the stack trace, so no result arrives.
     */
    private fun launchCamera(activity: Activity) {
        AnalyticsLogger.onExternalActivityStart(activity)

        try {
            tmpPictureName = createTempFileName()
            // This local shadows the field. The field is assigned only when the result arrives, to
            // the same directory and name, so saving there overwrites the camera's file with the
            // re-encoded JPEG.
            val capturedImgFile = File(
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                tmpPictureName,
            )
            captureImgUri = FileProvider.getUriForFile(
                activity,
                getFileProviderAuthority(),
                capturedImgFile,
            )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
            intent.putExtra("return-data", true)
            // Grant the camera read access to the output Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO)

        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun launchGalleryPicker(activity: Activity) {
        AnalyticsLogger.onExternalActivityStart(activity)
        tmpPictureName = createTempFileName()

        val intent = Intent()
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*")
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        )
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        activity.startActivityForResult(intent, REQUEST_IMPORT_FROM_GALLERY)
    }

    /**
     * Any result code other than RESULT_OK returns before the super call, so cancelled captures
     * and picks are dropped without notice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_TAKE_PHOTO -> {
                        // Posting to the main looper makes onImageReady run on the UI thread. The
                        // message value 1 is never inspected.
                        val handler = object : Handler(Looper.getMainLooper()) {
                            override fun handleMessage(msg: Message) {
                                super.handleMessage(msg)
                                onImageReady(capturedImgFile, reScaledBitmap)
                            }
                        }

                        // The fragment must still be attached when this runs, since requireContext
                        // throws otherwise. A null decode ends the thread, so onImageReady is
                        // never called.
                        Thread {
                            capturedBitmap = loadBitmap(requireContext(), captureImgUri) ?: return@Thread
                            // EXIF orientation is read from the original Uri, not from the decoded
                            // bitmap, because decoding drops the tag; this must run before saving
                            // so the stored file is upright. The sized Glide decode has turned the
                            // bitmap by the tag already, so only the full-size decode is turned here.
                            if (getMaxWidth() <= 0 || getMaxHeight() <= 0) capturedBitmap = correctOrientation(capturedBitmap, captureImgUri)

                            capturedImgFile = File(getPicturesDir(), tmpPictureName)
                            saveBitmapToFile(capturedImgFile, capturedBitmap)
                            // scaleToFit also enlarges small images. For example, 1000×800 becomes
                            // 1500×1200.
                            reScaledBitmap = scaleToFit(capturedBitmap)
                            handler.sendEmptyMessage(1)
                        }.start()
                    }

                    // takePersistableUriPermission keeps read access to the picked document after
                    // the app restarts. This relies on the persistable flag set in
                    // launchGalleryPicker.
                    REQUEST_IMPORT_FROM_GALLERY -> {
                        if (data != null && data.data != null) {
                            captureImgUri = data.data!!

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                context!!.contentResolver.takePersistableUriPermission(
                                    captureImgUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                )
                            }

                            // In this branch the rescale runs on the main thread inside the
                            // handler, while the camera branch rescales on the worker thread.
                            val handler = object : Handler(Looper.getMainLooper()) {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    // Scale to fit
                                    reScaledBitmap = scaleToFit(capturedBitmap)
                                    onImageReady(capturedImgFile, reScaledBitmap)
                                }
                            }

                            Thread {
                                // Uris from this photos provider are first copied into the
                                // MediaStore through resolveImageUri and then loaded from the new
                                // Uri; any other Uri is decoded directly. An image that cannot be
                                // opened or decoded ends the work here, with no image handed on.
                                if (data.data!!.scheme == "content" && data.data.toString()
                                        .startsWith("content://com.google.android.apps.photos.content")
                                ) {
                                    capturedBitmap =
                                        loadBitmap(context!!, resolveImageUri(context!!, data.data!!) ?: return@Thread) ?: return@Thread
                                } else {
                                    capturedBitmap =
                                        loadBitmap(context!!, captureImgUri) ?: return@Thread
                                }

                                // The copy is named with the tmpPictureName chosen in
                                // launchGalleryPicker and encoded at quality 50.
                                capturedImgFile = File(getPicturesDir(), tmpPictureName)
                                saveBitmapToFile(capturedImgFile, capturedBitmap)

                                handler.sendEmptyMessage(1)

                            }.start()
                        }
                    }
                }
            }
            else -> return
        }
        // Reached only for RESULT_OK, after the worker thread has been started but not finished.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Below API 24, or when the Uri cannot be opened, the bitmap is returned unchanged. Only the
     * three rotation tags are handled, so flip, transpose and transverse orientations also pass
     * through untouched.
     */
    private fun correctOrientation(picture: Bitmap, pictureUri: Uri): Bitmap {
        var mutablePicture: Bitmap = picture

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val orientation = requireContext().contentResolver.openInputStream(pictureUri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                )
            }

            mutablePicture = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(mutablePicture, 90F)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(mutablePicture, 180F)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(mutablePicture, 270F)
                else -> mutablePicture
            }
        }

        return mutablePicture
    }

    /**
     * Maps the longer side to 1500 pixels, and a square counts as landscape. For example,
     * 4000×3000 becomes 1500×1125 and 3000×4000 becomes 1125×1500.
     */
    private fun scaleToFit(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        return if (bitmap.width >= bitmap.height) {
            this.scaleToLandscape(bitmap,width,height)
        } else {
            this.scaleToPortrait(bitmap,width,height)
        }
    }

    /**
     * With factor 1500/height, a 3000×4000 bitmap gets factor 0.375 and a width of 3000×0.375 =
     * 1125.
     */
    private fun scaleToPortrait(bitmap: Bitmap, width:Int, height: Int): Bitmap {
        val scaleFactor: Float = 1500F / height
        val scaledHeight = 1500F
        val scaledWidth = width * scaleFactor
        return this.scaleBitmapTo(scaledHeight,scaledWidth, bitmap)
    }

    /**
     * With factor 1500/width, a 4000×3000 bitmap gets factor 0.375 and a height of 1125.
     */
    private fun scaleToLandscape(bitmap: Bitmap, width:Int, height: Int): Bitmap {
        val scaleFactor: Float = 1500F / width
        val scaledHeight = height * scaleFactor
        val scaledWidth = 1500F
        return this.scaleBitmapTo(scaledHeight,scaledWidth, bitmap)
    }

    /**
     * Builds a new filtered bitmap with width and height swapped for 90 and 270 degrees. The
     * source bitmap is left as it is.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, matrix, true
        )
    }

    /**
     * When the allow_import_from_camera_roll resource is false, the list holds only the camera
     * option, so the camera flow starts without showing a dialog.
     */
    protected fun showImageSourceOptions() {
        val items = mutableListOf<DialogOption>().apply {
            add(
                DialogOption(
                    ACTION_TAKE_PICTURE,
                    AppSettings.getString("photosharer_action_take_picture"),
                ),
            )

            if (resources.getBoolean(R.bool.allow_import_from_camera_roll)) {
                add(
                    DialogOption(
                        ACTION_OPEN_GALLERY,
                        AppSettings.getString("photosharer_action_open_gallery"),
                    ),
                )
            }
        }

        if (items.size == 1) {
            handleSourceChoice(items.first().id)
        } else {
            AlertDialogHelper.showOptions(
                context!!,
                items,
            ) { option, _ -> handleSourceChoice(option) }
        }
    }

    /**
     * The activity check only skips the action while detached. Unknown option ids are ignored.
     */
    private fun handleSourceChoice(option: Int) {
        when (option) {
            ACTION_TAKE_PICTURE -> {
                activity?.let {
                    startCameraCapture()
                }
            }
            ACTION_OPEN_GALLERY -> {
                activity?.let {
                    startGalleryImport()
                }
            }
        }
    }

    /**
     * Both branches re-check the actual permission state instead of reading grantResults, so a
     * denial simply does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_CAMERA_REQUEST_CODE -> {
                activity?.let {
                    if (ContextCompat.checkSelfPermission(
                            it,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        launchCamera(it)
                    }
                }
            }
            PERMISSION_STORAGE_REQUEST_CODE -> {
                activity?.let {
                    // Calls launchGalleryPicker only when no storage permission is left to ask
                    // for, that is once the request was granted.
                    if (!FileSupport.shouldRequestStoragePermission(requireContext())) {
                        launchGalleryPicker(it)
                    }
                }
            }
        }
    }

    /**
     * Subclasses overriding clearViewMap must call super to keep the map emptied.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewMap()
    }

    open fun clearViewMap() {
        viewMap.clear()
    }

    /**
     * The four request codes are distinct so the result and permission callbacks can tell the
     * camera and gallery flows apart. The ACTION values only identify dialog options.
     */
    companion object {
        private const val ACTION_TAKE_PICTURE = 129
        private const val ACTION_OPEN_GALLERY = 120
        private const val REQUEST_TAKE_PHOTO = 282
        private const val REQUEST_IMPORT_FROM_GALLERY = 283
        private const val PERMISSION_CAMERA_REQUEST_CODE = 121
        private const val PERMISSION_STORAGE_REQUEST_CODE = 122
    }
}
