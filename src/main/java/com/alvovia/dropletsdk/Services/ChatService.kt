/*
 * Keeps an in-memory list of the signed-in user's chats in step with Firebase Realtime Database
 * and passes changes on to registered ChatServiceListener objects. addChatsListener, started by
 * didLogin, watches user_chats/<uid>. Each added child gets a value listener on chats/<id> that
 * builds, updates or removes a Chat, and each removed child drops its chat. The chat list, the
 * per-chat listener map and the initialChatsLoaded flag are shared by all these callbacks, and
 * removeListeners detaches everything and empties the list. reportUser and unmatch write straight
 * to the database and report the outcome through optional callbacks.
 */
package com.alvovia.dropletsdk.Services

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener

object ChatService {

    /**
     * Stays false until the one-off read in addChatsListener completes; while false, chats that
     * arrive are treated as existing chats rather than new matches.
     */
    private var initialChatsLoaded = false
    private var listeners: MutableList<ChatServiceListener> = ArrayList()
    private var chats: MutableList<Chat> = ArrayList()
    var currentChatId : String? = null
    /**
     * Kept so removeChatsListener can detach the child listener from the same query it was added
     * to.
     */
    private var userChatsRef: Query? = null
    private var userChatsListener: ChildEventListener? = null
    /**
     * Value listeners keyed by chat id; an entry exists as soon as the listener is attached, even
     * if no Chat was ever built from its data.
     */
    private var chatListeners = HashMap<String,ValueEventListener>()
    private var notificationListener: NotificationListener? = null

    init {
        // Reads ConnectionService.connected when this object is first used and discards the value.
        ConnectionService.connected
    }

    //Chat Listener
    private fun addChatListener(chatId: String, isNewMatch: Boolean){
        // A chat already in the list already has its listener, so adding it again is ignored.
        if(getChatById(chatId) != null){return}

        val ref = FirebaseDatabase.getInstance().getReference("chats/$chatId")
        val chatListener = object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                val value = snapshot.getValue(false)
                if (snapshot.key == null) {return}

                // A chat node that is missing or is not a map of fields is ignored.
                val atts = value as? Map<String, Any?> ?: return

                // A chat flagged deleted, for example by unmatch, is dropped from the list and its
                // listener detached; a missing flag counts as not deleted.
                val deleted = atts["deleted"] as? Boolean ?: false
                if (deleted) {
                    removeChat(chatId)
                    return
                }

                val existingChat = getChatById(chatId)
                if (existingChat != null) {

                    // Later snapshots for a known chat go to the existing Chat through updateWith,
                    // and subscribers get chatUpdated with deleted set to false.
                    existingChat.updateWith(obj = atts)

                    for (listener in listeners) {
                        listener.chatUpdated(existingChat, false)
                    }
                } else {
                    val chat = try {
                        // The callback handed to Chat reports a new match when the chat arrived
                        // after the initial load, and an update otherwise; when it fires is
                        // decided by Chat.
                        Chat(chatId, atts) { chat, opponent ->
                                for (listener in listeners) {
                                    if (isNewMatch) {
                                        listener.didReceiveNewMatch(opponent)
                                    } else {
                                        listener.chatUpdated(chat, false)
                                    }
                                }
                            }

                    } catch (e: IllegalArgumentException) {
                        // If Chat throws IllegalArgumentException, nothing is added but the
                        // database listener stays registered, so the next snapshot tries again.
                        return
                    }

                    // The chat joins the list only after construction succeeds, so getChatById
                    // returns null for it until then.
                    chats.add(chat)}
                }

                override fun onCancelled(error: DatabaseError) {}
            }
        ref.addValueEventListener(chatListener)
        // Stored by id so removeChatListener can detach it from the same path.
        chatListeners.put(chatId, chatListener)
    }
    private fun removeChat(chatId: String){
        //remove the listener for the chat, also when its chat was never built
        removeChatListener(chatId)

        //index
        val index = chats.indexOfFirst { it.chatId == chatId }

        //ensures a match exists
        if(index== -1){return}

        //grab the chat and remove from the list
        val chat = chats.removeAt(index)
        // The chat's own listeners are detached before subscribers hear that it was deleted.
        chat.removeListeners()

        //emit an update event
        for(listener in listeners){
            // Passing true for deleted tells subscribers the chat is gone from the list.
            listener.chatUpdated(chat,  true)
        }

    }
    private fun removeChatListener(chatId: String){
        //take the listener for the requested chat out of the map
        val listener = chatListeners.remove(chatId)

        if (listener != null) {
            FirebaseDatabase.getInstance().getReference("chats/$chatId").removeEventListener(listener)
        }


        }


    //Chat-related Events
    fun addChatsListener(){
        // With no signed-in user nothing is attached.
        val currentUser = AuthService.currentUser?: return

        //Means that we haven't loaded initial chats viaListener
        initialChatsLoaded = false

        //Create Ref to All current user's chats and set userChatsRef
        userChatsRef = FirebaseDatabase.getInstance().getReference("user_chats/${currentUser.uid}")
        val listener = object: ChildEventListener{
            override fun onCancelled(error: DatabaseError) {}

            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val chatId = snapshot.key?: return
                // Children delivered before the one-off read below finishes get isNewMatch false;
                // children added later count as new matches.
                addChatListener(chatId,  initialChatsLoaded)
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val chatId = snapshot.key?:return
                // Losing the user_chats entry removes the chat the same way a deleted flag does.
                removeChat(chatId)
            }

        }

        userChatsRef?.addChildEventListener(listener)
        userChatsListener = listener

        //add observer to signify load of all chats
        // This one-off read of the same path only signals that the initial set of chats has been
        // delivered.
        FirebaseDatabase.getInstance().getReference("user_chats/${currentUser.uid}").addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onCancelled(error: DatabaseError) {}

            override fun onDataChange(snapshot: DataSnapshot) {
                // From here on, any added child counts as a new match.
                initialChatsLoaded = true
                for(listener in listeners){
                    listener.chatsDidLoad()
                }
            }

        })
    }
    fun getChatById(chatId: String) : Chat? = chats?.find{it.chatId == chatId}
    fun getChatFor(opponent: User) : Chat? = getChatFor(opponent.uid)
    fun getChatFor(opponentId: String) : Chat? = chats?.find{it.opponent.uid == opponentId }
    fun haveLoadedChats(): Boolean {return initialChatsLoaded}
    fun haveUnreadMessages(): Boolean {return chats.any{it.haveUnreadMessages()}}
    fun getChats(nameQuery: String?) : List<Chat>{
        // Keeps only chats that have a last message; a query such as "an" matches "Dana"
        // case-insensitively, a null or empty query keeps every such chat, and results are ordered
        // newest updated_at first.
        return chats.filter{chat ->
            if (chat.last_message_text == null) return@filter false

            return@filter if (nameQuery != null && nameQuery.isNotEmpty()){
                chat.opponent.name?.contains(nameQuery, true) ?: false
            } else true
        }.sortedByDescending{it.updated_at}
    }
    fun getMatches(nameQuery: String?) : List<Chat>{
        // The complement of getChats: matches are chats with no last message yet, filtered and
        // sorted the same way.
        return chats.filter{chat ->
            if (chat.last_message_text != null) return@filter false

            return@filter if (nameQuery != null && nameQuery.isNotEmpty()){
                chat.opponent.name?.contains(nameQuery, true) ?: false
            } else true
        }.sortedByDescending{it.updated_at}
    }
    fun removeChatsListener(){
        val chatsListener = userChatsListener

        // The stored ref is cleared only when a listener was attached, so a second call does
        // nothing.
        if (chatsListener != null) {
            userChatsRef?.removeEventListener(chatsListener)
            userChatsListener = null
            userChatsRef = null
        }

    }
    fun removeListeners(){
        removeChatsListener()
        // Each chat's own listeners and every chat's database listener, built into the list or not,
        // are detached before the list is cleared.
        for(chat in chats){
            chat.removeListeners()
        }
        // The keys are copied first because removeChatListener removes entries from the map during
        // the loop; this also detaches listeners whose chat was never built.
        chatListeners.keys.toList().forEach(::removeChatListener)
        chats.clear()
    }

    //Chat Service Listeners
    fun addListener(
        listener: ChatServiceListener,
    ){
        // Adding a listener already present does nothing.
        val index = listeners.indexOf(listener)

        if(index == -1){
            listeners.add(listener)
        }
    }
    fun removeListener(listener: ChatServiceListener){
        val index = listeners.indexOf(listener)

        if(index != -1){
            listeners.removeAt(index)
        }
    }
    internal fun chatDidLoadOlderMessages(chat: Chat,  count:Int){
        for(listener in listeners){
            listener.chatDidLoadOlderMessages(chat, count)
        }
    }
    internal fun chatDidReceiveNewMessage(chat: Chat, message: Message, wasOpen: Boolean){
        // A local broadcast is sent for every new message, whether or not the chat is open, before
        // subscribers are told.
        val broadcastManager = LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext())
        val intent = Intent("com.thedropletapp.Droplet.notificationReceived")
        intent.putExtra("title", "New Message Received")
        broadcastManager.sendBroadcast(intent)

        for(listener in listeners){
            listener.chatDidReceiveMessage(chat, message, wasOpen)
        }
    }
    fun reportUser(user: User, reason: String, notes: String, completion: ((Error?) -> Unit)?) {

        val currentUser = AuthService.currentUser

        // With no signed-in user, the completion gets a bare Error and nothing is written.
        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }

        // The chat field of the report is null when there is no chat with this user.
        val currentChat = getChatFor(user)

        val reportAtts = mapOf(
            "from" to currentUser.uid,
            "chat" to currentChat?.chatId,
            "reason" to reason,
            "notes" to notes,
            "timestamp" to ServerValue.TIMESTAMP
        )

        // push() creates a unique child key on the client; only its key is used, in the multi-path
        // update below.
        val reportRef = FirebaseDatabase.getInstance().getReference("reports/${user.uid}").push()

        // Both paths go in one update, so the report and last_reported are written together or not
        // at all.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
            "reports/${user.uid}/${reportRef.key}" to reportAtts,
            "reports_summary/${user.uid}/last_reported" to ServerValue.TIMESTAMP
        ), object: DatabaseReference.CompletionListener{
            override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                // The callback receives an Error with the database error's message, or null when
                // the write succeeded.
                completion?.invoke(error?.let { Error(it.message) })
            }

        })
        // The count is raised in a separate transaction; its failure is only logged and never
        // reaches completion.
        FirebaseDatabase.getInstance().getReference("reports_summary/${user.uid}/report_count").runTransaction(object : Transaction.Handler{
            override fun doTransaction(data: MutableData): Transaction.Result {
                // A missing count starts from 0, so the first report stores 1; the handler may run
                // again if the server value changed meanwhile.
                val value = data.value as? Long ?: 0
                data.value = value + 1
                return Transaction.success(data)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                if (error != null) {
                    Log.d("DropletDebug", "Error updating report count: " + error.message)
                }
            }

        })
    }
    fun unmatch(chat: Chat, completion: ((Error?) -> Unit)?) {
        if (AuthService.currentUser == null) {
            completion?.invoke(Error())
            return
        }

        val ref = FirebaseDatabase.getInstance().getReference("chats/${chat.chatId}/deleted")
        // Unmatching only sets the deleted flag; the value listener in addChatListener then
        // removes the chat from this list when the change arrives.
        ref.setValue(true, object : DatabaseReference.CompletionListener {
            override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                completion?.invoke(error?.let { Error(it.message) })
            }
        })
    }

    //Updating User
    internal fun didLogin(){addChatsListener()}

    //Updating Chat
    internal fun chatDidUpdate(chat:Chat){
        for(listener in listeners){
            listener.chatUpdated(chat, false)
        }

    }


}
