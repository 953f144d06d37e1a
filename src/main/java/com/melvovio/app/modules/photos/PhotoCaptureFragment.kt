/*
 * Inflates the photo layout, lets its button open the inherited choice of image source, and shows
 * the bitmap handed to onImageReady in the image view. The view reference lives only between
 * onViewCreated and onDestroyView.
 */
package com.melvovio.app.modules.photos

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.melvovio.app.utils.AbstractPhotoCaptureFragment
import com.melvovio.nhfsbleedingdisordersconference300000911.R

import java.io.File

/** Takes or picks a photo and shows the scaled result. */
class PhotoCaptureFragment : AbstractPhotoCaptureFragment() {

    private var imageView: ImageView? = null

    override fun getMaxWidth() = 1500

    override fun getMaxHeight() = 1500

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frag_photo_capture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.iv_photo)
        // The !! throws at once if the layout has no source button.
        view.findViewById<View>(R.id.bt_photo_source)!!.setOnClickListener { showImageSourceOptions() }
    }

    override fun onImageReady(imgFile: File, compressedImg: Bitmap) {
        // After onDestroyView has cleared the reference, a late image is dropped.
        imageView?.setImageBitmap(compressedImg)
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment does not hold the destroyed view.
        imageView = null
        super.onDestroyView()
    }
}
