/*
 * Feeds a list of users into a RecyclerView grid, binding each cell's name, age and first image.
 * One extra loading cell is appended while GridUserService says the search is not exhausted.
 * Binding that loading cell asks the service to refresh its search, and the fragment later
 * replaces the list through setUsers.
 */
package com.elvevio.Fragments.Matching

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.User
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.Services.GridUserService
import com.elvevio.ViewIds

class UserGridAdapter(private val mContext: Context, private var data: List<User>) : RecyclerView.Adapter<UserGridAdapter.GridCellViewHolder>() {

    /**
     * Read only in onCreateViewHolder, so a later change reaches only cells created afterwards.
     */
    private var clickListener: View.OnClickListener? = null

    class GridCellViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(ViewIds.gridCellImageView)
        private val nameLabel = view.findViewById<TextView>(ViewIds.gridCellNameLabel)
        private val loader = view.findViewById<ProgressBar>(ViewIds.gridCellLoader)

        /**
         * A null user marks the loading cell: the name and image are cleared and the spinner is
         * shown.
         */
        fun bind(context: Context, user: User?) {
            user?.let { nameLabel.text = String.format("%s %d", it.name, it.age) }
                ?: run { nameLabel.text = "" }

            // Without a first image the drawable is cleared, so a reused cell does not keep the
            // previous user's picture.
            user?.images?.getOrNull(0)?.let { imagePath ->
                val cornerRadius = context.resources.displayMetrics.densityDpi * 6 / DisplayMetrics.DENSITY_DEFAULT
                val requestOptions = RequestOptions()
                    .transform(CenterCrop(), RoundedCorners(cornerRadius))

                ImageLoader.with(context)
                    .load(FirebaseStorage.getInstance().getReference(imagePath))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(requestOptions)
                    .into(imageView) ?: imageView.setImageDrawable(null)

            } ?: run { imageView.setImageDrawable(null) }

            // Do we need to load any additional users?
            if (user == null) {
                // Runs on every bind of the loading cell, so scrolling it back into view asks the
                // service again.
                GridUserService.refreshSearch()
            }

            loader.visibility = if (user == null) View.VISIBLE else View.GONE
        }
    }

    override fun onBindViewHolder(holder: GridCellViewHolder, position: Int) {
        // getOrNull turns the position just past the end of data, which is the loading cell, into
        // null.
        holder.bind(mContext, data.getOrNull(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridCellViewHolder {
        val layoutInflater = LayoutInflater.from(mContext)
        val view = layoutInflater.inflate(R.layout.user_grid_cell, parent, false)
        view.setOnClickListener(clickListener)

        return GridCellViewHolder(view)
    }

    fun setOnItemClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    /**
     * Replaces the list outright and redraws every cell, with the item count recomputed.
     */
    fun setUsers(data: List<User>) {
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * With 5 users and the search still open there are 6 items, the sixth being the loading cell;
     * once the search is exhausted there are 5.
     */
    override fun getItemCount() = data.size + if (GridUserService.isSearchExhausted()) 0 else 1
}
