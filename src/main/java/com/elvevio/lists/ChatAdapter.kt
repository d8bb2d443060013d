/*
 * Shows a chat's messages in a RecyclerView, choosing one of four row layouts by whether the
 * current user sent the message and whether it is plain text. getItemViewType turns each message
 * into a code from 0 to 3, onCreateViewHolder inflates the matching layout and holder for that
 * code, and onBindViewHolder casts the holder back by the same code and fills in the text, date,
 * avatar and attachment image. The adapter keeps one Chat, and both update methods replace it
 * before telling RecyclerView what changed. Taps on attachment rows go to the ItemClickListener
 * with the row's current position.
 */
package com.elvevio.lists

import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.MessageType
import com.alvovia.dropletsdk.Services.AuthService
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.listeners.ItemClickListener

/**
 * The fragment supplies the context for dates, colours and resources, and scopes the image loads
 * to its lifecycle; the listener only receives taps on attachment rows.
 */
class ChatAdapter(private val fragment: Fragment, chat: Chat, private val listener: ItemClickListener) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Every count, view type and bind reads from this field, so it must hold the new chat before
     * any notify call.
     */
    private var chat: Chat = chat

    /**
     * Reports the first count positions as new rows, so updatedChat must list the new messages
     * first, followed by the ones already shown in the same order. Otherwise RecyclerView's record
     * of the rows stops matching getItemCount.
     */
    fun addMessages(updatedChat: Chat, count: Int) {
        this.chat = updatedChat
        notifyItemRangeInserted(0, count)
    }

    /**
     * Used when the change cannot be described as an insert at the start; every visible row is
     * bound again.
     */
    fun updateChat(updatedChat: Chat) {
        this.chat = updatedChat
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return chat.getMessages().size
    }

    /**
     * Each holder looks up its child views once, when created, so binding a recycled row does no
     * view lookups.
     */
    class IncomingTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
       val rootView = view
       val profileImage = view.findViewById<ImageView>(ViewIds.incomingTextMessageProfileImageView)
       val messageLabel = view.findViewById<TextView>(ViewIds.incomingTextMessageLabel)
       val dateLabel = view.findViewById<TextView>(ViewIds.incomingTextMessageDateLabel)

    }

    class IncomingAttachmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val profileImage = view.findViewById<ImageView>(ViewIds.incomingAttachmentMessageProfileImageView)
        val attachmentImage = view.findViewById<ImageView>(ViewIds.incomingAttachmentImageView)
        val dateLabel = view.findViewById<TextView>(ViewIds.incomingAttachmentMessageDateLabel)
    }

    class OutgoingAttachmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val attachmentImage = view.findViewById<ImageView>(ViewIds.outgoingAttachmentImageView)
        val dateLabel = view.findViewById<TextView>(ViewIds.outgoingAttachmentMessageDateLabel)
    }

    class OutgoingTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val messageLabel = view.findViewById<TextView>(ViewIds.outgoingTextMessageLabel)
        val dateLabel = view.findViewById<TextView>(ViewIds.outgoingTextMessageDateLabel)
    }

    /**
     * Codes: 0 = incoming text, 1 = incoming non-text (attachment or location), 2 = outgoing text,
     * 3 = outgoing non-text. onCreateViewHolder and onBindViewHolder branch on these same numbers,
     * so a change here must be made in all three places.
     */
    override fun getItemViewType(position: Int): Int {
        val message = chat.getMessages()[position]

        // With no signed-in user, the sender id is compared with null, so any message that has a
        // sender id is shown as incoming.
        if (chat.getMessages()[position].senderId != AuthService.currentUser?.uid) {
            //incoming
            val incomingTextMessage = 0
            val incomingAttachmentMessage = 1
            if (message.type == MessageType.text) return incomingTextMessage else return incomingAttachmentMessage
        } else {
            //outgoing
            val outgoingTextMessage = 2
            val outgoingAttachmentMessage = 3
            if (message.type == MessageType.text) return outgoingTextMessage else return outgoingAttachmentMessage
        }
    }

    /**
     * Each cast is safe only because RecyclerView hands back a holder created for this same view
     * type code. Every field the branches set is set again on each bind, because holders are
     * reused for other messages.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {

        val message = chat.getMessages()[position]
        when (holder.itemViewType) {
            //incoming
            0 -> {
                val textHolder = holder as IncomingTextViewHolder
                textHolder.messageLabel.text = message.text
                // Shows the time relative to now, to the minute, such as a few minutes ago; once
                // the message is more than a day old a date is shown, and the time of day is
                // added.
                textHolder.dateLabel.text =  DateUtils.getRelativeDateTimeString(fragment.context, message.timestamp.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)

                // The opponent's first image is a Firebase Storage path used as the avatar; with
                // no images, the avatar is left as it is.
                val profileImage = chat.opponent.images.firstOrNull()
                if (profileImage != null) {
                    ImageLoader.with(fragment)
                        .load(FirebaseStorage.getInstance().getReference(profileImage))
                        .dontAnimate()
                        .into(textHolder.profileImage)
                }
            }
            1 -> {
                val attachmentHolder = holder as IncomingAttachmentViewHolder
                attachmentHolder.dateLabel.text = DateUtils.getRelativeDateTimeString(fragment.context, message.timestamp.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)
                val profileImage = chat.opponent.images.firstOrNull()
                if (profileImage != null) {
                    ImageLoader.with(fragment)
                        .load(FirebaseStorage.getInstance().getReference(profileImage))
                        .dontAnimate()
                        .into(attachmentHolder.profileImage)
                }
                // Location messages show a fixed tinted icon instead of a thumbnail; a thumbnail
                // still loading for a recycled row is cancelled first.
                if (message.type == MessageType.location) {
                    ImageLoader.with(fragment).clear(attachmentHolder.attachmentImage)
                    attachmentHolder.attachmentImage.setImageResource(R.drawable.ic_currentlocationicon)
                    // The incoming location icon is tinted dark purple, while the outgoing branch
                    // tints it white.
                    ImageViewCompat.setImageTintList(attachmentHolder.attachmentImage, ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.darkPurple)))
                }
                else{

                    val thumbRef = message.attachmentThumbRef

                        // With no thumbnail reference, nothing is loaded and a recycled row's
                        // earlier image is cleared.
                        if (thumbRef != null){
                            // 19dp corner radius in pixels
                            val cornerRadius = (fragment.resources.displayMetrics.density * 19).toInt()
                            // Example: at density 2.75, 2.75 × 19 = 52.25, which toInt truncates
                            // to 52 px. CenterCrop runs before RoundedCorners, so the corners are
                            // cut from the already cropped image.
                            val requestOptions: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))

                            ImageLoader.with(fragment)
                                .load(FirebaseStorage.getInstance().getReference(thumbRef))
                                .apply(requestOptions)
                                .into(attachmentHolder.attachmentImage)

                        }
                        else {
                            ImageLoader.with(fragment).clear(attachmentHolder.attachmentImage)
                            attachmentHolder.attachmentImage.setImageDrawable(null)
                        }

                    // Removes any tint a recycled row kept from an earlier location message, so
                    // thumbnails show in their own colours.
                    ImageViewCompat.setImageTintList(attachmentHolder.attachmentImage, null)

                }
                // A new listener is set on every bind and replaces the one from the row's earlier
                // message.
                attachmentHolder.rootView.setOnClickListener(IncomingAttachmentClickListener(attachmentHolder, this, message))
            }
            //outgoing
            2 -> {
                val textHolder = holder as OutgoingTextViewHolder
                textHolder.messageLabel.text = message.text
                textHolder.dateLabel.text =  DateUtils.getRelativeDateTimeString(fragment.context, message.timestamp.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)

            }
            3 -> {
                val attachmentHolder = holder as OutgoingAttachmentViewHolder
                attachmentHolder.dateLabel.text =  DateUtils.getRelativeDateTimeString(fragment.context, message.timestamp.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)
                if (message.type == MessageType.location) {
                    ImageLoader.with(fragment).clear(attachmentHolder.attachmentImage)
                    attachmentHolder.attachmentImage.setImageResource(R.drawable.ic_currentlocationicon)
                    // White tint for the location icon on the outgoing bubble; the rest of this
                    // branch mirrors the incoming attachment case without an avatar.
                    ImageViewCompat.setImageTintList(attachmentHolder.attachmentImage, ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), android.R.color.white)))
                }
                else{

                    val thumbRef = message.attachmentThumbRef
                    if (thumbRef != null){
                        // 19dp corner radius in pixels
                        val cornerRadius = (fragment.resources.displayMetrics.density * 19).toInt()
                        val requestOptions: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                        ImageLoader.with(fragment)
                            .load(FirebaseStorage.getInstance().getReference(thumbRef))
                            .apply(requestOptions)
                            .into(attachmentHolder.attachmentImage)

                    }
                    else {
                        ImageLoader.with(fragment).clear(attachmentHolder.attachmentImage)
                        attachmentHolder.attachmentImage.setImageDrawable(null)
                    }

                    // Clears any tint left by a location message that this recycled row showed
                    // before.
                    ImageViewCompat.setImageTintList(attachmentHolder.attachmentImage, null)
                }
                attachmentHolder.rootView.setOnClickListener(OutgoingAttachmentClickListener(attachmentHolder, this, message))
            }
        }

    }

    /**
     * The position is read from the holder when the tap happens, not when the row was bound, so it
     * stays correct after messages are inserted above.
     */
    class IncomingAttachmentClickListener(val holder: IncomingAttachmentViewHolder, val adapter: ChatAdapter, val message: Message) : View.OnClickListener {

        override fun onClick(v: View) {
            adapter.listener.onItemClick(holder.rootView, holder.adapterPosition)
        }
    }

    class OutgoingAttachmentClickListener(val holder: OutgoingAttachmentViewHolder, val adapter: ChatAdapter, val message: Message) : View.OnClickListener {

        override fun onClick(v: View) {
            adapter.listener.onItemClick(holder.rootView, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {

        // Builds the holder class that onBindViewHolder will cast to for each code.
        // getItemViewType only returns 0 to 3; any other code falls back to the incoming text
        // layout.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.incoming_text_message, parent, false)
                IncomingTextViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.incoming_attachment_messsage, parent, false)
                IncomingAttachmentViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.outgoing_text_message, parent, false)
                OutgoingTextViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.outgoing_attachment_message, parent, false)
                OutgoingAttachmentViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.incoming_text_message, parent, false)
                IncomingTextViewHolder(view)
            }
        }

    }
}
