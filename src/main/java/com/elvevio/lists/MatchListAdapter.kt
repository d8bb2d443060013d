/*
 * Binds matches to cells and always shows at least four of them. Positions past the loaded data
 * render as empty placeholders with no click action. Matches show the opponent's name, first image
 * and an unread marker. setNameQuery stores the query and then calls reload.
 */
package com.elvevio.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Services.ChatService
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.listeners.ItemClickListener

class MatchListAdapter(private val fragment: Fragment, private var data: List<Chat>, private var nameQuery: String?, private val listener: ItemClickListener) : RecyclerView.Adapter<MatchListAdapter.MatchViewHolder>() {

    /**
     * With two matches the count is 4, so positions 2 and 3 get placeholders. With six matches the
     * count is 6.
     */
    override  fun getItemCount(): Int =
        Math.max(data.size, 4)

    override  fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        // getOrNull returns null past the end of data, which selects the placeholder branch.
        val  match = data.getOrNull(position)
        with(holder) {
            if (match != null) {
                nameLabel.text = match.opponent.name

                unreadIndicator.visibility = if (match.haveUnreadMessages()) View.VISIBLE else View.GONE

                val imageName = match.opponent.images.firstOrNull()
                if (imageName != null)
                {
                    val storageReference = FirebaseStorage.getInstance().getReference(imageName)
                    // This request asks for disk caching of both the source data and the
                    // transformed image, which the chat rows don't request.
                    ImageLoader.with(fragment).load(storageReference).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarImage)
                }
                else
                {
                    ImageLoader.with(fragment).clear(avatarImage)
                    avatarImage.setImageResource(R.drawable.image_placeholder_circular)
                }

                rootView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View) {
                        listener?.onItemClick(rootView, adapterPosition)
                    }
                })
            } else {
                // Each field is reset because a recycled holder may still show a real match.
                // Clearing the click listener stops taps on placeholders.
                nameLabel.text = ""
                unreadIndicator.visibility = View.GONE
                avatarImage.setImageResource(R.drawable.image_placeholder_circular)

                rootView.setOnClickListener(null)
            }
        }
    }

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.new_match_cell, parent, false).run {
                MatchViewHolder(this)
            }

    fun getNameQuery(): String? {
        return nameQuery
    }

    fun setNameQuery(nameQuery: String?) {
        this.nameQuery = nameQuery
        reload()
    }

    fun reload() {
        // Reloads matches, not chats, for the current name query and redraws everything.
        data = ChatService.getMatches(nameQuery)
        notifyDataSetChanged()
    }

    /**
     * Holds the cell's views, looked up once per holder. Unlike the chat holder, it registers no
     * context menu.
     */
    class MatchViewHolder(view: View): RecyclerView.ViewHolder(view) {
        public val rootView: View = view
        public val nameLabel: TextView = rootView.findViewById(ViewIds.textView) as TextView
        public val avatarImage: ImageView = rootView.findViewById(ViewIds.editProfileImageView2) as ImageView
        public val unreadIndicator: ImageView = rootView.findViewById(ViewIds.matchCellUnreadIndicator) as ImageView
    }
}
