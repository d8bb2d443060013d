/*
 * Adapts a list of User objects into profile card views for an AdapterView, reusing inflated cards
 * through a holder kept in each view's tag. setUsers swaps the whole list and invalidates
 * observers. Each bind shows name and age, the work or else the school line, the first image
 * centre-cropped with rounded corners, and the superlike styling.
 */
package com.elvevio.Fragments.Matching

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.User
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds

class ProfileCardAdapter(private val mContext: Context, private var data: List<User>) : BaseAdapter() {

    override fun getCount(): Int {
        return this.data.size
    }

    /**
     * Ids are positions, so they do not follow a user when setUsers reorders or replaces the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): User {
        return this.data[position]
    }

    fun setUsers(data: List<User>) {
        this.data = data
        notifyDataSetInvalidated()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var view : View
        val dataViewHolder : DataViewHolder
        // A holder is created and stored in the tag only for a freshly inflated card. A recycled
        // view is assumed to carry this adapter's holder in its tag.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.profile_card, parent, false)
            dataViewHolder = DataViewHolder(view)
            view.tag = dataViewHolder
        } else {
            view = convertView
            dataViewHolder = convertView.tag as DataViewHolder
        }
        dataViewHolder.bind(mContext, this.getItem(position))
        return view
    }

    /**
     * RecyclerView.ViewHolder is used only for its itemView here. All child views are looked up
     * once per inflated card.
     */
    class DataViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private var cardContainer = itemView.findViewById(ViewIds.containingView) as ConstraintLayout
        private var profileImageView = itemView.findViewById(ViewIds.cardProfileImageView) as ImageView
        private var nameLabel = itemView.findViewById(ViewIds.cardNameLabel) as TextView
        private var schoolWorkLabel = itemView.findViewById(ViewIds.cardSchoolWorkLabel) as TextView
        private var superLikeIcon = itemView.findViewById(ViewIds.superLikeIcon) as ImageView
        private var leftTapView = itemView.findViewById(ViewIds.leftImageTapView) as View
        private var rightTapView = itemView.findViewById(ViewIds.rightImageTapView) as View

        fun bind(context: Context, user: User) {
            // For example, name "Lee" and age 27 produce "Lee 27".
            this.nameLabel.text = String.format("%s %d", user.name, user.age)
            // Work wins over school. Every branch sets both text and visibility, so a recycled
            // card never keeps the previous user's line.
            if (!user.work.isNullOrEmpty()) {
                this.schoolWorkLabel.visibility = View.VISIBLE
                this.schoolWorkLabel.text = user.work
            }
            else if (!user.school.isNullOrEmpty()) {
                this.schoolWorkLabel.visibility = View.VISIBLE
                this.schoolWorkLabel.text = user.school
            }
            else {
                this.schoolWorkLabel.text = ""
                this.schoolWorkLabel.visibility = View.GONE
            }

            // Without an image path, the recycled image view is cleared, so the previous user's
            // picture does not stay in place.
            user.images.firstOrNull()?.let {
                // densityDpi over the 160 baseline gives the scale. For example, 480 dpi gives
                // 3.0, so the 15 dp radius becomes 45 px.
                val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
                val cornerRadius = (15 * density).toInt()
                val options = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                ImageLoader.withContext(context)
                    .load(FirebaseStorage.getInstance().getReference(it))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(options)
                    .into(this.profileImageView)
            } ?: ImageLoader.withContext(context).clear(this.profileImageView)

            // Both branches reset background and icon, so a recycled card cannot keep superlike
            // styling.
            if (user.isSuperlike) {
                this.cardContainer.setBackgroundResource(R.drawable.profile_card_superlike_bg)
                this.superLikeIcon.visibility = View.VISIBLE
            } else {
                this.cardContainer.background = null
                this.superLikeIcon.visibility = View.GONE
            }
        }
    }
}
