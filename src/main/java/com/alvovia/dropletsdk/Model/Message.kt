/*
 * Message holds one chat message and converts it to and from a map with snake_case keys such as
 * chat_id and sender_id. The map constructor parses a stored message. The four builder
 * constructors create outgoing text, location or attachment messages and stamp them with the
 * device clock. toHashMap writes the map form back, and it can let the Firebase server set the
 * timestamp instead.
 */
package com.alvovia.dropletsdk.Model

import com.firebase.geofire.GeoLocation
import com.google.firebase.database.ServerValue
import java.util.Date

/**
 * Only messageId is set here. chatId, senderId, receiverId, type and timestamp are lateinit, so a
 * Message built with the primary constructor alone throws UninitializedPropertyAccessException
 * when any of them is read.
 */
class Message(val messageId: String) {
    lateinit var chatId: String
    lateinit var senderId: String
    var senderName: String? = null
    lateinit var receiverId: String
    var text: String? = null
    var location: GeoLocation? = null
    var attachmentRef: String? = null
    var attachmentThumbRef: String? = null
    var duration: Double? = null
    lateinit var type: MessageType
    lateinit var timestamp: Date

    /**
     * Any required key that is missing or of the wrong type raises IllegalArgumentException, so
     * parsing never returns a partly built Message.
     */
    constructor(messageId: String, obj: Map<*, *>) : this(messageId) {
        chatId = obj["chat_id"] as? String
            ?: throw IllegalArgumentException("chat_id must be set!")
        senderId = obj["sender_id"] as? String
            ?: throw IllegalArgumentException("Sender_id must be set!")
        senderName = obj["sender_name"] as? String
        receiverId = obj["receiver_id"] as? String
            ?: throw IllegalArgumentException("receiver_id must be set!")
        // The timestamp must arrive as a Long of epoch milliseconds; an Int or Double value fails
        // the cast and is rejected just like a missing one.
        timestamp = (obj["timestamp"] as? Long)?.let { Date(it) }
            ?: throw IllegalArgumentException("timestamp must be set!")
        val typeName = obj["type"] as? String
            ?: throw IllegalArgumentException("type must be set!")
        // An unknown type name makes valueOf throw, and that is rethrown as the same
        // IllegalArgumentException used for a missing type.
        try {
            type = MessageType.valueOf(typeName)
        } catch (ex: Exception) {
            throw IllegalArgumentException("type must be set!")
        }
        // Only the fields for the parsed type are read. A text message with no text gets an empty
        // string, and a location message keeps location null unless both lat and lon are Doubles.
        // Every other type reads the attachment references.
        when (type) {
            MessageType.text -> {
                text = obj["text"] as? String ?: ""
            }
            MessageType.location -> {
                val lat = obj["lat"] as? Double
                val lon = obj["lon"] as? Double
                if (lat != null && lon != null)
                    location = GeoLocation(lat, lon)
            }
            else -> {
                attachmentRef = obj["attachment_ref"] as? String
                attachmentThumbRef = obj["attachment_thumb_ref"] as? String
            }
        }
        // Any numeric duration is widened to Double and a missing one becomes 0.0, so a parsed
        // message always has a duration.
        duration = (obj["duration"] as? Number)?.toDouble() ?: 0.0
    }

    /**
     * Builds an outgoing text message; a null sender name is stored as an empty string.
     */
    constructor(
        chatId: String,
        senderId: String,
        senderName: String?,
        receiverId: String,
        text: String
    ) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.text = text
        type = MessageType.text
        timestamp = Date()
    }

    constructor(
        chatId: String,
        senderId: String,
        senderName: String?,
        receiverId: String,
        location: GeoLocation
    ) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.location = location
        type = MessageType.location
        timestamp = Date()
    }

    /**
     * Unlike the next constructor, this one leaves duration null, so toHashMap writes no duration
     * key and a parsed copy reads the duration back as 0.0.
     */
    constructor(
        chatId: String,
        senderId: String,
        senderName: String?,
        receiverId: String,
        attachmentRef: String,
        attachmentThumbRef: String?,
        type: MessageType
    ) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.attachmentRef = attachmentRef
        this.attachmentThumbRef = attachmentThumbRef
        this.type = type
        timestamp = Date()
    }

    constructor(
        chatId: String,
        senderId: String,
        senderName: String?,
        receiverId: String,
        attachmentRef: String,
        attachmentThumbRef: String?,
        type: MessageType,
        duration: Double?
    ) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.attachmentRef = attachmentRef
        this.attachmentThumbRef = attachmentThumbRef
        this.type = type
        timestamp = Date()
        this.duration = duration
    }

    fun toHashMap(useServerTime: Boolean): HashMap<String, Any?> {
        // With true, the server fills in the time on write; otherwise the local time is sent, in
        // milliseconds, as the parser reads it.
        val timestamp = if (useServerTime) ServerValue.TIMESTAMP else timestamp.time
        return hashMapOf<String, Any?>(
            "chat_id" to chatId,
            "sender_id" to senderId,
            "sender_name" to senderName,
            "receiver_id" to receiverId,
            "timestamp" to timestamp,
            "type" to type.name
        ).also {
            // Optional fields are added only when they are non-null, so an unset field leaves no
            // key in the written map.
            if (text != null)
                it["text"] = text!!
            if (location != null) {
                it["lat"] = location!!.latitude
                it["lon"] = location!!.longitude
            }
            if (attachmentRef != null)
                it["attachment_ref"] = attachmentRef!!
            if (attachmentThumbRef != null)
                it["attachment_thumb_ref"] = attachmentThumbRef!!
            if (duration != null)
                it["duration"] = duration!!
        }
    }
}
