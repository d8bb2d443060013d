/*
 * Kinds of chat message; Message stores and parses each one by its exact constant name.
 */
package com.alvovia.dropletsdk.Model

enum class MessageType {
    text, image, location, video, voice, sticker
}
