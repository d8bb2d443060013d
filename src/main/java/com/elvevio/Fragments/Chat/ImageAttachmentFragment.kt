/*
 * Shows one chat image attachment full screen in a zoomable PhotoView, loaded from the Firebase
 * Storage path passed as the attachmentRef argument. Without that argument no image is loaded,
 * while the toolbar's up button still navigates back through ImageNavUpListener.
 */
package com.elvevio.Fragments.Chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds

class ImageAttachmentFragment : LegacyAnimatedFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_attachment, container, false)

        // Setup fragment.
        arguments?.getString("attachmentRef")?.let {
            // The argument is treated as a Storage reference path, not as a download URL.
            ImageLoader.with(this)
                .load(FirebaseStorage.getInstance().getReference(it))
                .into(view.findViewById<PhotoView>(ViewIds.attachmentPhotoView))
        }

        // Setup the fragment.
        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener(ImageNavUpListener(view))

        return view
    }
}
