// Stands in for Firebase Storage (com.google.firebase:firebase-storage, not served): objects are kept in memory
// by path. It keeps the obfuscated names for the members the code calls only in that form: StorageReference
// `b` (child), `A` (putFile), `v` (putBytes), `j` (StorageMetadata, builder `j.b_2`), `k0` (UploadTask, snapshot
// `k0.b_2`), `h` (OnProgressListener). Metadata keeps only the object's path: content type and custom
// metadata are taken and dropped, as nothing reads them. Uploads finish on the main looper, where their
// listeners are called.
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
    /** child(path) */
    fun b(pathString: String) = StorageReference(storage, FirebaseStorage.normalize("$path/$pathString"))

    /** putFile: the file is read through the app's ContentResolver. */
    fun A(uri: Uri, metadata: j) = upload {
        FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** putBytes */
    fun v(bytes: ByteArray, metadata: j) = upload { bytes.copyOf() }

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
    private fun upload(read: () -> ByteArray): k0 {
        val task = k0()
        FirebaseStorage.onMain {
            val bytes = try {
                read()
            } catch (e: Exception) {
                return@onMain task.finish(null, e)
            }
            storage.objects[path] = bytes
            task.finish(k0.b_2(bytes.size.toLong(), bytes.size.toLong(), j(path)), null)
        }
        return task
    }

    override fun equals(other: Any?) = other is StorageReference && other.path == path
    override fun hashCode() = path.hashCode()
}

/** StorageMetadata: `w()` = getPath(). */
class j internal constructor(private val path: String?) {
    fun w() = path

    /** StorageMetadata.Builder: `h` = setContentType, `i` = setCustomMetadata (both kept by nothing), `a` = build. */
    class b_2 {
        fun h(contentType: String?) = this
        fun i(key: String, value: String?) = this
        fun a() = j(null)
    }
}

/** OnProgressListener */
interface h<T> {
    fun onProgress(snapshot: T)
}

/**
 * UploadTask: `B` = addOnSuccessListener, `A` = addOnProgressListener, `u` = addOnCanceledListener,
 * `y` = addOnFailureListener. The stand-in has no way to cancel an upload, so canceled listeners never run.
 */
class k0 internal constructor() {
    /** TaskSnapshot: `b` = getBytesTransferred, `d` = getTotalByteCount, `c` = getMetadata. */
    class b_2 internal constructor(private val transferred: Long, private val total: Long, private val metadata: j?) {
        fun b() = transferred
        fun d() = total
        fun c() = metadata
    }

    private val success = ArrayList<OnSuccessListener<in b_2>>()
    private val progress = ArrayList<h<b_2>>()
    private val failure = ArrayList<OnFailureListener>()

    fun B(listener: OnSuccessListener<in b_2>) = apply { success += listener }
    fun A(listener: h<b_2>) = apply { progress += listener }
    fun u(listener: OnCanceledListener) = this
    fun y(listener: OnFailureListener) = apply { failure += listener }

    /**
     * Called on the main looper once the upload is over, after the caller registered its listeners: progress
     * (all bytes sent), then success; or failure.
     */
    internal fun finish(snapshot: b_2?, error: Exception?) {
        if (snapshot != null) {
            progress.forEach { it.onProgress(snapshot) }
            success.forEach { it.onSuccess(snapshot) }
        } else if (error != null) failure.forEach { it.onFailure(error) }
    }
}
