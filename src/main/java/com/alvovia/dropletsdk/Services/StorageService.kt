/*
 * Uploads local files and JPEG images to Firebase Storage and reports the stored object's path
 * through callbacks. Each upload names the object with a random UUID when no name is given, turns
 * the optional map into custom StorageMetadata and attaches success, progress, cancel and failure
 * listeners to the UploadTask. For images, resizeImage makes an optional thumbnail, which is
 * uploaded only after the main upload succeeds, so reported progress is split into two halves.
 * Cancellation and failure both end in the same no-argument failed callback.
 */
package com.alvovia.dropletsdk.Services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

import java.io.ByteArrayOutputStream
import java.util.UUID

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

object StorageService {
    /**
     * This read of ConnectionService.connected runs once, when StorageService is first accessed,
     * before the first call to any of its methods.
     */
    init {
        ConnectionService.connected
    }

    /**
     * Decodes the file at the Uri's filesystem path, so it needs a file Uri rather than a content
     * Uri. It then center-crops and scales the image to width by height and returns it as JPEG
     * bytes at quality 100. Note that extractThumbnail takes width before height, the reverse of
     * this signature.
     */
    fun resizeImage(imageUri: Uri, height: Int, width: Int): ByteArray {
        val bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imageUri.path), width, height)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Uploads the file as is, with no content type set. completion receives the stored object's
     * path, and each name resolves to toLocation/name.
     */
    fun uploadAttachment(
        uri: Uri,
        toLocation: String,
        name: String?,
        metaData: Map<String, String>?,
        completion: (String) -> Unit,
        progress: ((Float) -> Unit)?,
        failed: () -> Unit
    ) {
        var attachmentName = name
        if (attachmentName == null) { attachmentName = UUID.randomUUID().toString() }
        val imageStorageRef = FirebaseStorage.getInstance().getReference(toLocation).child(attachmentName)
        val metadataBuilder = StorageMetadata.Builder()
        metaData?.let {
            for(entry in it.entries){
                metadataBuilder.setCustomMetadata(entry.key, entry.value)
            }
        }
        val metadata = metadataBuilder.build()
        val uploadTask = imageStorageRef.putFile(uri, metadata)

        uploadTask.addOnSuccessListener(object: OnSuccessListener<UploadTask.TaskSnapshot> {
            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                val path = taskSnapshot.metadata?.path
                // A snapshot without metadata or a path counts as a failure, so exactly one of
                // completion or failed runs on success.
                path?.let { completion(it) }?: failed()
            }
        })

        uploadTask.addOnProgressListener(object: OnProgressListener<UploadTask.TaskSnapshot>{
            override fun onProgress(snapShot: UploadTask.TaskSnapshot) {
                // The fraction is bytes sent over the total, for example 512 of 2048 bytes gives
                // 0.25.
                val progressNum: Float = (snapShot.bytesTransferred.toFloat() / snapShot.totalByteCount)
                progress?.invoke(progressNum)
            }
        })

        uploadTask.addOnCanceledListener(object: OnCanceledListener {
            override fun onCanceled() {
                failed()
            }
        })

        uploadTask.addOnFailureListener(object: OnFailureListener {
            override fun onFailure(exception: Exception) {
                failed()
            }
        })
    }

    /**
     * Always tags the upload as image/jpeg, whatever the file holds. completion receives the main
     * path and the thumbnail path, which is null when withThumbnail is false.
     */
    fun uploadImage(
        imageUri: Uri,
        toLocation: String,
        name: String?,
        withThumbnail: Boolean,
        metaData: Map<String, String>?,
        completion: (String, String?) -> Unit,
        progress: ((Float) -> Unit)?,
        failed: () -> Unit
    ) {
        val imageName = name ?: UUID.randomUUID().toString()
        val imageMetadataBuilder = StorageMetadata.Builder()
        imageMetadataBuilder.setContentType("image/jpeg")
        metaData?.let {
            for(entry in metaData.entries){
                imageMetadataBuilder.setCustomMetadata(entry.key, entry.value)
            }
        }
        val imageMetadata = imageMetadataBuilder.build()
        val imageStorageRef = FirebaseStorage.getInstance().getReference(toLocation).child(imageName)
        val uploadTask = imageStorageRef.putFile(imageUri, imageMetadata)
        uploadTask.addOnSuccessListener(object: OnSuccessListener<UploadTask.TaskSnapshot>{
            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                val path: String? = taskSnapshot.metadata?.path
                if(path == null){
                    failed()
                    return
                }
                if(!withThumbnail){
                    completion(path, null)
                    return
                }
                // The thumbnail is 250 by 250. It is stored beside the image under the image name
                // with "thumb" appended, so "abc" becomes "abcthumb". It reuses the image
                // metadata, custom entries included.
                val smallImage = resizeImage(imageUri, 250, 250)
                val uploadThumbnail = FirebaseStorage.getInstance().getReference(toLocation).child("${imageName}thumb").putBytes(smallImage, imageMetadata)
                uploadThumbnail.addOnSuccessListener(object: OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                        // A missing thumbnail path is passed on as null rather than treated as a
                        // failure.
                        val thumbnailURL = taskSnapshot.metadata?.path
                        completion(path, thumbnailURL)
                    }

                })

                uploadThumbnail.addOnProgressListener(object: OnProgressListener<UploadTask.TaskSnapshot>{
                    override fun onProgress(snapShot: UploadTask.TaskSnapshot) {
                        // The thumbnail upload covers the second half of the reported progress
                        val progressNum: Float = 0.5f + ((snapShot.bytesTransferred.toFloat() / snapShot.totalByteCount) / 2)
                        progress?.invoke(progressNum)
                    }
                })

                // Cancelling or failing the thumbnail calls failed and never completion, even
                // though the main image is already stored.
                uploadThumbnail.addOnCanceledListener(object: OnCanceledListener {
                    override fun onCanceled() {
                        failed()
                    }
                })

                uploadThumbnail.addOnFailureListener(object: OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        failed()
                    }
                })
            }
        })

        uploadTask.addOnProgressListener(object: OnProgressListener<UploadTask.TaskSnapshot>{
            override fun onProgress(snapShot: UploadTask.TaskSnapshot) {
                var progressNum: Float = (snapShot.bytesTransferred.toFloat() / snapShot.totalByteCount)
                // With a thumbnail, the main upload covers the first half of the reported progress
                if(withThumbnail){
                    progressNum /= 2
                }
                // With a thumbnail, the main upload at 50% reports 0.25 and the thumbnail at 40%
                // reports 0.7. Without one, the main upload at 50% reports 0.5.
                progress?.invoke(progressNum)
            }
        })

        // If the main upload is cancelled or fails, no thumbnail is attempted, because the
        // thumbnail is started only from the success listener.
        uploadTask.addOnCanceledListener(object: OnCanceledListener {
            override fun onCanceled() {
                failed()
            }
        })

        uploadTask.addOnFailureListener(object: OnFailureListener {
            override fun onFailure(exception: Exception) {
                failed()
            }
        })

    }
}
