package com.alvovia.dropletsdk.Model

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.StorageService
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.util.Date

/**
 * The Chat class is a Firebase wrapper to send and receive messages from a specific chat in the
 * Realtime Database.
 */
class Chat(
    /**
     * The chat identifier on Realtime Database
     */
    val chatId: String
) {
    var updated_at = Date(0)

    /**
     * The last message sent
     */
    var last_message_text: String? = null

    /**
     * Unread messages count
     */
    var unreadCount: Long = 0

    /**
     * Unread opponent messages count
     */
    var opponentUnreadCount: Long = 0

    /**
     * The opponent user in the chat
     */
    lateinit var opponent: User

    /**
     * If the [messages] list has older messages in Realtime Database
     */
    var haveOlderMessages = true
    // Message snapshot limit
    @SuppressWarnings("WeakerAccess")
    var maximumMessages = 15

    private val messages = mutableListOf<Message>()
    var messagesQuery: Query? = null
    var messagesListener: ChildEventListener? = null

    var isLoadingOlderMessages = false

    private fun addMessageIfAbsent(message: Message): Boolean {
        messages.find { it.messageId == message.messageId } ?: run {
            messages.add(message)
            return true
        }
        return false
    }

    private fun startListening() {
        var gotValues = false
        val q = FirebaseDatabase.getInstance().getReference("messages/$chatId").limitToLast(maximumMessages)
        messagesQuery = q
        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                snapshot.key ?: return
                val map = snapshot.getValue(false) as? HashMap<String, Any?> ?: return
                try {
                    val message = Message(snapshot.key!!, map)
                    addMessageIfAbsent(message)
                    ChatService.chatDidReceiveNewMessage(this@Chat, message, gotValues)
                } catch (error: IllegalArgumentException) {
                    Log.d("DropletDebug", "Message discarded error: ${error.localizedMessage}")
                }
            }

            override fun onCancelled(error: DatabaseError) { }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }

            override fun onChildRemoved(snapshot: DataSnapshot) { }

        }
        q.addChildEventListener(listener)
        messagesListener = listener
        FirebaseDatabase.getInstance().getReference("messages/$chatId").limitToLast(maximumMessages).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                gotValues = true
                if (snapshot.childrenCount < maximumMessages) {
                    this@Chat.haveOlderMessages = false
                }
                ChatService.chatDidUpdate(this@Chat)
            }

            override fun onCancelled(error: DatabaseError) { }

        })
    }

    /**
     * Creates chat instance with [obj]
     */
    constructor(chatId: String, obj: Map<*, *>, userLoaded: (Chat, User) -> Unit) : this(chatId) {
        this.updated_at = Date(obj["updated_at"] as? Long ?: throw IllegalArgumentException("updated_at must be set!"))
        this.last_message_text = obj["last_message_text"] as? String
        val occupants = obj["occupants"] as? Map<String, Any?>
        val uid = AuthService.currentUser?.uid
        val opponentId = occupants?.keys?.find { it != uid }
        if (occupants == null || uid == null || opponentId == null) {
            throw IllegalArgumentException("occupants invalid!")
        }
        this.opponent = Configuration.userType.constructors.first().call(opponentId)
        this.unreadCount = occupants[uid] as? Long ?: 0
        this.opponentUnreadCount = occupants[opponentId] as? Long ?: 0
        loadOpponent(userLoaded)
        startListening()
    }

    private fun loadOpponent(userLoaded: (Chat, User) -> Unit) {
        opponent.loadUser {
            ChatService.chatDidUpdate(this@Chat)
            userLoaded(this@Chat, opponent)
        }
    }

    internal fun updateWith(obj: Map<*, *>) {
        (obj["updated_at"] as? Long)?.let {
            this.updated_at = Date(it)
        }
        this.last_message_text = obj["last_message_text"] as? String
        (obj["occupants"] as? Map<*, *>)?.let({
            this.unreadCount = it[AuthService.currentUser?.uid] as? Long ?: 0
            this.opponentUnreadCount = it[opponent.uid] as? Long ?: 0
        })
    }

    /**
     * List of messages downloaded from Realtime Database, ordered by date
     */
    fun getMessages(): List<Message> {
        return messages.sortedBy { it.timestamp }
    }

    /**
     * Returns if chat has unread messages (unreadCount > 0)
     */
    fun haveUnreadMessages(): Boolean {
        return this.unreadCount > 0
    }

    /**
     * [messages] list fetches only latest messages. To get older messages it must be called
     * on every lap to get [maximumMessages] more.
     */
    fun loadOlderMessages() {
        if (this.isLoadingOlderMessages || !this.haveOlderMessages) return
        val initialMessage = this.getMessages().firstOrNull()?.messageId ?: return
        this.isLoadingOlderMessages = true
        FirebaseDatabase.getInstance().getReference("messages/$chatId").limitToLast(maximumMessages).orderByKey().endAt(initialMessage).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                this@Chat.isLoadingOlderMessages = false
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.childrenCount < maximumMessages) {
                    this@Chat.haveOlderMessages = false
                }
                val newMessagesLoaded = snapshot.children.fold(0) { result, next ->
                    val map = next.getValue(false) as? HashMap<String, Any?> ?: return@fold result
                    try {
                        val msg = Message(next.key!!, map)
                        if (addMessageIfAbsent(msg)) {
                            result + 1
                        } else {
                            result
                        }
                    } catch (error: IllegalArgumentException) {
                        Log.d("DropletDebug","Message discarded error: ${error.localizedMessage}")
                        result
                    }
                }
                ChatService.chatDidLoadOlderMessages(this@Chat, newMessagesLoaded)
                this@Chat.isLoadingOlderMessages = false
            }

        })
    }

    /**
     * Zero unread count of the current user in the chat
     */
    fun markAllMessagesRead() {
        AuthService.currentUser?.uid?.let {
            FirebaseDatabase.getInstance().getReference("chats/$chatId/occupants/$it").setValue(0)
        }
    }

    /**
     * Remove the firebase listener from the database
     */
    fun removeListeners() {
        this.messagesListener?.let {
            this.messagesQuery?.removeEventListener(it)
            this.messagesQuery = null
            this.messagesListener = null
        }
    }

    /**
     * Send a [Message] to chat
     */
    fun send(message: Message) {
        val messageRef = FirebaseDatabase.getInstance().getReference("messages/$chatId").push()
        messageRef.setValue(message.toHashMap(true))
            .addOnFailureListener {
                Log.d("DropletDebug", "Save message failed: ${it.localizedMessage}")
            }
            .addOnSuccessListener {
                Log.d("DropletDebug", "Save message success")
            }
        updateLastMessage(message)
    }

    /**
     * Send messgage with data [type]
     */
    @Throws(IOException::class)
    fun sendAttachment(uri: Uri, type: MessageType, onSuccess: (() -> Unit)?, onProgress: ((Float) -> Unit)?, onFailure: (() -> Unit)?) {
        val user = AuthService.currentUser ?: return
        val path = "chat_uploads/$chatId"
        val paths = mapOf(opponent.uid to opponent.uid, user.uid to user.uid)
        var duration: Double? = null
        if (type == MessageType.voice) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(DropletBaseApp.applicationContext(), uri)
                val durationMillis = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() // duration in millis
                duration = if (durationMillis == null) null else durationMillis / 1000.0
            } finally {
                mmr.release()
            }
        }
        StorageService.uploadAttachment(
            uri,
            path,
            null,
            paths,
            {
                val message = Message(this@Chat.chatId, user.uid, user.name, opponent.uid, it, null, type, duration)
                val messageRef = FirebaseDatabase.getInstance().getReference("messages/$chatId").push()
                messageRef.setValue(message.toHashMap(true))
                updateLastMessage(message)
                onSuccess?.invoke()
            },
            { onProgress?.invoke(it) },
            { onFailure?.invoke() }
        )
    }

    /**
     * [sendAttachment] for pictures
     */
    fun sendImage(imageUri: Uri, onSuccess: (() -> Unit)?, onProgress: ((Float) -> Unit)?, onFailure: (() -> Unit)?) {
        val user = AuthService.currentUser ?: return
        val path = "chat_uploads/$chatId"
        val paths = mapOf(opponent.uid to opponent.uid, user.uid to user.uid)
        StorageService.uploadImage(
            imageUri,
            path,
            null,
            true,
            paths,
            { img, thumb ->
                val message = Message(
                    this@Chat.chatId,
                    user.uid,
                    user.name,
                    opponent.uid,
                    img,
                    thumb,
                    MessageType.image
                )
                val messageRef = FirebaseDatabase.getInstance().getReference("messages/$chatId").push()
                messageRef.setValue(message.toHashMap(true))
                updateLastMessage(message)
                onSuccess?.invoke()
            },
            { onProgress?.invoke(it) },
            { onFailure?.invoke() }
        )
    }

    /**
     * Send a location of the current user
     */
    fun sendLocation(location: GeoLocation) {
        val user = AuthService.currentUser ?: return
        val message = Message(this@Chat.chatId, user.uid, user.name, opponent.uid, location)
        val messageRef = FirebaseDatabase.getInstance().getReference("messages/$chatId").push()
        messageRef.setValue(message.toHashMap(true))
        updateLastMessage(message)
    }

    /**
     * Send a sticker identified by [stickerId]
     */
    fun sendSticker(stickerId: String) {
        val user = AuthService.currentUser ?: return
        val message = Message(this@Chat.chatId, user.uid, user.name, opponent.uid, stickerId, null, MessageType.sticker)
        val messageRef = FirebaseDatabase.getInstance().getReference("messages/$chatId").push()
        messageRef.setValue(message.toHashMap(true))
        updateLastMessage(message)
    }

    internal fun updateLastMessage(message: Message) {
        val messageText = when (message.type) {
            MessageType.text -> message.text
            MessageType.location -> "CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT"
            else -> "CHAT_LAST_MESSAGE_ATTACHMENT"
        }
        val newData = mapOf(
            "last_message_text" to messageText,
            "updated_at" to ServerValue.TIMESTAMP,
            "occupants/${opponent.uid}" to opponentUnreadCount + 1
        )
        FirebaseDatabase.getInstance().getReference("chats/$chatId").updateChildren(newData)
    }
}
