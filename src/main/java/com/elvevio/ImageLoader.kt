/*
 * Every public entry calls register before returning Glide's request manager, so a
 * StorageReference can be used as a load model. register prepends a
 * StorageReference-to-InputStream loader once per Glide instance. The loader keys the cache by the
 * reference, and its fetcher reads the reference's bytes and hands them over as a stream.
 */
package com.elvevio

import android.content.Context
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.StorageReference
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Glide for the app's images, which are named by their Firebase Storage path: a StorageReference model is
 * read from Storage by the loader below, registered on first use.
 */
object ImageLoader {
    /**
     * The Glide instance that already has the loader. It is compared by identity, so a different
     * instance gets the loader again.
     */
    private var registeredOn: Glide? = null

    fun with(context: Context): RequestManager {
        register(context)
        return Glide.with(context)
    }

    fun with(fragment: Fragment): RequestManager {
        register(fragment.requireContext())
        return Glide.with(fragment)
    }

    fun withContext(context: Context) = with(context)

    fun withFragment(fragment: Fragment) = with(fragment)

    private fun register(context: Context) {
        // Glide.get returns the current singleton, which can be a new object after a teardown.
        val glide = Glide.get(context)
        if (registeredOn !== glide) {
            // Prepending makes this loader win over any other registered for the same model and
            // data types.
            glide.registry.prepend(StorageReference::class.java, InputStream::class.java, StorageLoader.Factory())
            registeredOn = glide
        }
    }

    private class StorageLoader : ModelLoader<StorageReference, InputStream> {
        /**
         * The cache key is the reference itself, so equal references share cached results.
         */
        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model), Fetcher(model))

        /**
         * Every StorageReference is accepted.
         */
        override fun handles(model: StorageReference) = true

        class Factory : ModelLoaderFactory<StorageReference, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory) = StorageLoader()
            override fun teardown() {}
        }
    }

    private class Fetcher(private val ref: StorageReference) : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // The bytes are read before either callback, and null means nothing is stored at the
            // reference's path.
            val bytes = ref.storedBytes()
            if (bytes == null) callback.onLoadFailed(FileNotFoundException(ref.path))
            else callback.onDataReady(bytes.inputStream())
        }

        /**
         * Nothing is held open and the data is delivered inside loadData, so there is nothing to
         * release or stop.
         */
        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass() = InputStream::class.java
        /**
         * Reported as remote, which Glide's default disk cache strategy uses when deciding what to
         * cache.
         */
        override fun getDataSource() = DataSource.REMOTE
    }
}
