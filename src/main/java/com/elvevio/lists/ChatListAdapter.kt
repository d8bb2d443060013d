/*
 * Binds chat records to rows showing the opponent's name and avatar, a relative update time, a
 * last-message preview and an unread marker. The list comes from the constructor and is replaced
 * wholesale by reload. Taps and long presses report the holder's current adapter position to the
 * given listeners. Each row also builds a two-item context menu.
 */
package com.elvevio.lists

import android.text.format.DateUtils
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Services.ChatService
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.listeners.ChatItemLongClickListener
import com.elvevio.listeners.ItemClickListener

class ChatListAdapter (private val fragment: Fragment, private var data: List<Chat>, private var nameQuery: String?, private val listener: ItemClickListener, private val longClickListener: ChatItemLongClickListener) : RecyclerView.Adapter<ChatListAdapter.ChatViewHolder>() {

    override  fun getItemCount(): Int =
        data.size


    override  fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        Log.d("DROPLETDEBUG", "Binding Chat View Holder: " + position)
        val  chat = data[position]

        with(holder) {
            nameLabel.text = chat.opponent.name
            // Within a day of now this reads like "5 minutes ago, 3:15 PM". Older chats show a
            // date with the time, and nothing finer than minutes appears.
            dateLabel?.text = DateUtils.getRelativeDateTimeString(fragment.context, chat.updated_at.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)

            val resId : Int
            // The two attachment marker strings become localized resource text. Any other value is
            // shown as is, with 0 meaning no resource.
            when (chat.last_message_text)
            {
                "CHAT_LAST_MESSAGE_ATTACHMENT" -> resId = R.string.CHAT_LAST_MESSAGE_ATTACHMENT
                "CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT" -> resId = R.string.CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT
                else -> resId = 0
            }

            messageLabel.text = if (resId != 0) fragment.getString(resId) else chat.last_message_text
            unreadIndicator.visibility = if (chat.haveUnreadMessages()) View.VISIBLE else View.GONE

            // Only the opponent's first image is used as the avatar; with none, the placeholder
            // replaces whatever image the holder was last bound with.
            val imageName = chat.opponent.images.firstOrNull()
            if (imageName != null)
            {
                val storageReference = FirebaseStorage.getInstance().getReference(imageName)
                ImageLoader.with(fragment).load(storageReference).dontAnimate().into(avatarImage)
            }
            else
            {
                ImageLoader.with(fragment).clear(avatarImage)
                avatarImage.setImageResource(R.drawable.image_placeholder_circular)
            }

            // The listeners read adapterPosition at click time, so the index follows later moves.
            // It can be RecyclerView.NO_POSITION while a full refresh is pending.
            rootView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    listener?.onItemClick(rootView, adapterPosition)
                }
            })

            rootView.setOnLongClickListener(object: View.OnLongClickListener {
                override  fun onLongClick(v: View): Boolean {
                    longClickListener?.onItemLongClick(rootView, adapterPosition)
                    return true
                }
            })
        }
    }

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.chat_cell, parent, false).run {
                ChatViewHolder(this)
            }

    fun getNameQuery(): String? {
        return nameQuery
    }

    /**
     * Changing the name query refetches the chat list at once.
     */
    fun setNameQuery(nameQuery: String?) {
        this.nameQuery = nameQuery
        reload()
    }

    fun reload() {
        // The chats are fetched with the current name query, null included. notifyDataSetChanged
        // then rebinds every row, since no item-level changes are known.
        data = ChatService.getChats(nameQuery)
        notifyDataSetChanged()
    }

    /**
     * Looks up the row's views once at creation and registers itself as the row's context-menu
     * builder.
     */
    class ChatViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener {
        public val rootView: View = view
        public val avatarImage: ImageView = rootView.findViewById(ViewIds.chatCellImageView) as ImageView
        public val nameLabel: TextView = rootView.findViewById(ViewIds.chatNameLabel) as TextView
        public val messageLabel: TextView = rootView.findViewById(ViewIds.messageLabel) as TextView
        public val dateLabel: TextView = rootView.findViewById(ViewIds.dateLabel) as TextView
        public val unreadIndicator: ImageView = rootView.findViewById(ViewIds.chatCellUnreadIndicator) as ImageView

        init {
            rootView.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            // The group id carries the row's adapter position, and item ids 1 and 2 tell Report
            // from Unmatch. A handler of the chosen item can read both.
            menu?.add(adapterPosition, 1, 0, "Report")
            menu?.add(adapterPosition, 2, 0, "Unmatch")
        }
    }
}
