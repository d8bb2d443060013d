// Stands in for Firebase Storage (com.google.firebase:firebase-storage, not served): objects are kept in memory
// by path. It keeps the obfuscated names for the members the code calls only in that form: StorageReference
// `b` (child), `A` (putFile), `v` (putBytes), `j` (StorageMetadata, builder `j.b_2`), `k0` (UploadTask, snapshot
// `k0.b_2`), `h` (OnProgressListener). Uploads finish on the main looper, where their listeners are called.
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
    fun A(uri: Uri, metadata: j) = upload(metadata) {
        FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** putBytes */
    fun v(bytes: ByteArray, metadata: j) = upload(metadata) { bytes.copyOf() }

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

    private fun upload(metadata: j, read: () -> ByteArray): k0 {
        val task = k0()
        FirebaseStorage.onMain {
            try {
                val bytes = read()
                storage.objects[path] = bytes
                task.finish(k0.b_2(bytes.size.toLong(), bytes.size.toLong(), j(metadata.contentType, metadata.customMetadata, path)), null)
            } catch (e: Exception) {
                task.finish(null, e)
            }
        }
        return task
    }

    override fun equals(other: Any?) = other is StorageReference && other.path == path
    override fun hashCode() = path.hashCode()
}

/** StorageMetadata: `w()` = getPath(). */
class j internal constructor(
    internal val contentType: String?,
    internal val customMetadata: Map<String, String>,
    private val path: String?
) {
    fun w() = path

    /** StorageMetadata.Builder: `h` = setContentType, `i` = setCustomMetadata, `a` = build. */
    class b_2 {
        private var contentType: String? = null
        private val custom = LinkedHashMap<String, String>()

        fun h(contentType: String?) = apply { this.contentType = contentType }
        fun i(key: String, value: String?) = apply { if (value == null) custom.remove(key) else custom[key] = value }
        fun a() = j(contentType, LinkedHashMap(custom), null)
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

    private var snapshot: b_2? = null
    private var error: Exception? = null
    private var done = false
    private val success = ArrayList<OnSuccessListener<in b_2>>()
    private val progress = ArrayList<h<b_2>>()
    private val failure = ArrayList<OnFailureListener>()

    fun B(listener: OnSuccessListener<in b_2>) = apply { success += listener; if (done) deliver() }
    fun A(listener: h<b_2>) = apply { progress += listener; if (done) deliver() }
    fun u(listener: OnCanceledListener) = this
    fun y(listener: OnFailureListener) = apply { failure += listener; if (done) deliver() }

    internal fun finish(snapshot: b_2?, error: Exception?) {
        this.snapshot = snapshot
        this.error = error
        done = true
        deliver()
    }

    /** Calls the listeners that have not been called yet: progress (all bytes sent), then success or failure. */
    private fun deliver() = FirebaseStorage.onMain {
        val snap = snapshot
        val err = error
        val p = progress.toList(); progress.clear()
        val s = success.toList(); success.clear()
        val f = failure.toList(); failure.clear()
        if (snap != null) {
            p.forEach { it.onProgress(snap) }
            s.forEach { it.onSuccess(snap) }
        } else if (err != null) f.forEach { it.onFailure(err) }
    }
}
