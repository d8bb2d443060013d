// Stands in for Firebase Storage (com.google.firebase:firebase-storage, not served): objects are kept in memory
// by path. Metadata keeps only the object's path: content type and custom metadata are taken and dropped, as
// nothing reads them. Uploads finish on the main looper, where their listeners are called.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage private constructor() {
    internal val objects = ConcurrentHashMap<String, ByteArray>()

    fun getReference(path: String) = StorageReference(this, normalize(path))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance

        internal fun normalize(path: String) = path.split('/').filter { it.isNotEmpty() }.joinToString("/")

        internal fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) = StorageReference(storage, FirebaseStorage.normalize("$path/$pathString"))

    /** The file is read through the app's ContentResolver. */
    fun putFile(uri: Uri, metadata: StorageMetadata) = upload {
        FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata) = upload { bytes.copyOf() }

    fun delete(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        FirebaseStorage.onMain {
            if (storage.objects.remove(path) != null) source.setResult(null)
            else source.setException(FirebaseException("Object does not exist at location."))
        }
        return source.task
    }

    /** The stored bytes, or null if nothing is stored here (for an image loader). */
    internal fun storedBytes(): ByteArray? = storage.objects[path]

    /** A failed read reports failure; an exception from a listener propagates as it would from any posted call. */
    private fun upload(read: () -> ByteArray): UploadTask {
        val task = UploadTask()
        FirebaseStorage.onMain {
            val bytes = try {
                read()
            } catch (e: Exception) {
                return@onMain task.finish(null, e)
            }
            storage.objects[path] = bytes
            task.finish(UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong(), StorageMetadata(path)), null)
        }
        return task
    }

    override fun equals(other: Any?) = other is StorageReference && other.path == path
    override fun hashCode() = path.hashCode()
}

class StorageMetadata internal constructor(val path: String?) {
    /** Content type and custom metadata are kept by nothing. */
    class Builder {
        fun setContentType(contentType: String?) = this
        fun setCustomMetadata(key: String, value: String?) = this
        fun build() = StorageMetadata(null)
    }
}

interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/** The stand-in has no way to cancel an upload, so canceled listeners never run. */
class UploadTask internal constructor() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long, val metadata: StorageMetadata?)

    private val success = ArrayList<OnSuccessListener<in TaskSnapshot>>()
    private val progress = ArrayList<OnProgressListener<TaskSnapshot>>()
    private val failure = ArrayList<OnFailureListener>()

    /**
     * A listener added after finish has run is never called, unlike Firebase, which still calls it
     * with the finished result.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { success += listener }
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply { progress += listener }
    fun addOnCanceledListener(listener: OnCanceledListener) = this
    fun addOnFailureListener(listener: OnFailureListener) = apply { failure += listener }

    /**
     * Called on the main looper once the upload is over, after the caller registered its listeners: progress
     * (all bytes sent), then success; or failure.
     */
    internal fun finish(snapshot: TaskSnapshot?, error: Exception?) {
        if (snapshot != null) {
            progress.forEach { it.onProgress(snapshot) }
            success.forEach { it.onSuccess(snapshot) }
        } else if (error != null) failure.forEach { it.onFailure(error) }
    }
}
