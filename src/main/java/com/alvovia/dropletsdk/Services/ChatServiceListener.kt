package com.alvovia.dropletsdk.Services

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User

/**
 * Every method has an empty default body, so implementers override only the events they need.
 */
interface ChatServiceListener {

    // called when the user's list of chats/matches has been received
    fun chatsDidLoad(){}

    // when the user receives a new match
    fun didReceiveNewMatch(user: User){}

    //Anytime a chat has been updated
    fun chatUpdated(chat:Chat,  deleted:Boolean){}

    // when an older set of messages has been loaded
    fun chatDidLoadOlderMessages(chat: Chat,  count:Int){}

    // when receiving a new message in the chat
    fun chatDidReceiveMessage(chat: Chat, message: Message, isNew:  Boolean){}

}
