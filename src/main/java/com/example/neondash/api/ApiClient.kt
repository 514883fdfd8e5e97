/*
 * Wraps a chat server's HTTP API for coroutine callers: each public suspend function moves onto
 * Dispatchers.IO and delegates to a matching request function, returning a Result or, for the two
 * downloads, a plain Boolean. Every call made through the shared OkHttp client passes an
 * interceptor that adds a timestamp and a signature header. The two parse helpers turn server JSON
 * into Message and User objects, filling defaults for optional fields and merging fields the
 * server spells in more than one way.
 */
package com.example.neondash.api

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

object ApiClient {
    /**
     * Declared var rather than const, so the server root can be reassigned at runtime.
     */
    var BASE_URL = "http://203.0.113.10:4000"

    /**
     * Mixed into each signature in the interceptor below; changing it changes every X-App-Sign
     * value the client sends.
     */
    private const val APP_SECRET = "YOUR_APP_SECRET"

    // Every request is signed with a SHA-256 hex digest of "<timestamp>:<secret>".
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val timestamp = System.currentTimeMillis().toString()
            // The timestamp is epoch milliseconds as decimal text, taken fresh for each request,
            // and the same string is sent as X-App-Timestamp, so the signed text and the header
            // always agree.
            val rawSignString = "$timestamp:$APP_SECRET"
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(rawSignString.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex characters, giving a
            // 64-character signature; %02x keeps the leading zero, so the byte 0x0a yields "0a"
            // rather than "a".
            val signature = hashBytes.joinToString("") { "%02x".format(it) }

            // Headers go on a copy of the request; addHeader appends, so a request already
            // carrying either name would send both values.
            val newReq = chain.request().newBuilder()
                .addHeader("X-App-Timestamp", timestamp)
                .addHeader("X-App-Sign", signature)
                .build()
            chain.proceed(newReq)
        }
        .build()

    /**
     * Parsed once when the object initialises and shared for JSON request bodies.
     */
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Every wrapper below has this shape: withContext runs the blocking request on the IO pool, so
     * callers can invoke it from any coroutine context.
     */
    suspend fun sendCode(phone: String): Result<Pair<String, String?>> = withContext(Dispatchers.IO) {
        sendCodeRequest(phone)
    }

    suspend fun verifyCode(phone: String, code: String): Result<Triple<String, Boolean, User>> = withContext(Dispatchers.IO) {
        verifyCodeRequest(phone, code)
    }

    suspend fun completeProfile(token: String, name: String, username: String): Result<User> = withContext(Dispatchers.IO) {
        completeProfileRequest(token, name, username)
    }

    suspend fun checkUsername(username: String): Result<Boolean> = withContext(Dispatchers.IO) {
        checkUsernameRequest(username)
    }

    suspend fun updateProfile(token: String, name: String, username: String, bio: String): Result<User> = withContext(Dispatchers.IO) {
        updateProfileRequest(token, name, username, bio)
    }

    suspend fun getChats(token: String): Result<List<ChatItem>> = withContext(Dispatchers.IO) {
        getChatsRequest(token)
    }

    suspend fun getMessages(token: String, chatId: Int): Result<List<Message>> = withContext(Dispatchers.IO) {
        // Arguments are reordered here, token last; each wrapper passes them in the order its
        // request function expects, which differs from the public signature.
        getMessagesRequest(chatId, token)
    }

    suspend fun sendMessage(
        token: String,
        chatId: Int,
        recipientId: Int,
        text: String,
        type: String = "text",
        mediaData: String = ""
    ): Result<Message> = withContext(Dispatchers.IO) {
        sendMessageRequest(chatId, token, recipientId, text, type, mediaData)
    }

    suspend fun editMessage(token: String, chatId: Int, messageId: Int, text: String): Result<Message> = withContext(Dispatchers.IO) {
        editMessageRequest(chatId, messageId, token, text)
    }

    suspend fun deleteMessage(token: String, chatId: Int, messageId: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteMessageRequest(chatId, messageId, token)
    }

    suspend fun setReaction(token: String, chatId: Int, messageId: Int, reaction: String): Result<String?> = withContext(Dispatchers.IO) {
        setReactionRequest(chatId, messageId, token, reaction)
    }

    suspend fun searchUsers(token: String, query: String): Result<List<User>> = withContext(Dispatchers.IO) {
        searchUsersRequest(query, token)
    }

    suspend fun getAllUsers(token: String): Result<List<User>> = withContext(Dispatchers.IO) {
        getAllUsersRequest(token)
    }

    suspend fun getOrCreateChat(token: String, recipientId: Int): Result<Pair<Int, User>> = withContext(Dispatchers.IO) {
        getOrCreateChatRequest(recipientId, token)
    }

    suspend fun sendVoiceMessage(
        token: String, chatId: Int, recipientId: Int, audioFile: File, durationSec: Int
    ): Result<Message> = withContext(Dispatchers.IO) {
        sendVoiceMessageRequest(audioFile, chatId, recipientId, durationSec, token)
    }

    /**
     * Returns a Boolean rather than a Result, so the caller learns only success or failure, not
     * the cause.
     */
    suspend fun downloadVoiceFile(filename: String, destinationFile: File): Boolean = withContext(Dispatchers.IO) {
        downloadVoiceFileRequest(filename, destinationFile)
    }

    suspend fun sendImageMessage(
        token: String, chatId: Int, recipientId: Int, imageFile: File
    ): Result<Message> = withContext(Dispatchers.IO) {
        sendImageMessageRequest(imageFile, chatId, recipientId, token)
    }

    suspend fun downloadImageFile(filename: String, destinationFile: File): Boolean = withContext(Dispatchers.IO) {
        downloadImageFileRequest(filename, destinationFile)
    }

    suspend fun checkAppVersion(): Result<AppVersionInfo> = withContext(Dispatchers.IO) {
        checkAppVersionRequest()
    }

    suspend fun wakeUpUser(token: String, chatId: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        wakeUpUserRequest(chatId, token)
    }

    suspend fun deleteChat(token: String, chatId: Int, mode: String): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteChatRequest(chatId, mode, token)
    }

    suspend fun getPendingWakes(token: String): Result<List<WakeAlert>> = withContext(Dispatchers.IO) {
        getPendingWakesRequest(token)
    }

    internal fun parseMessage(m: JSONObject): Message {
        // The server may send "null" or "undefined" as text for a missing reaction.
        var rawReaction: String? = m.optString("reaction", "")
        // Blank, "null" and "undefined" all become null, so no reaction is always reaction ==
        // null, while a value such as "like" passes through unchanged.
        if (rawReaction.isNullOrBlank() || rawReaction == "null" || rawReaction == "undefined") {
            rawReaction = null
        }
        // id, senderId and createdAt use the throwing getters, so JSON missing any of them raises
        // JSONException; every other field falls back to a default, such as type "text".
        return Message(
            id = m.getInt("id"),
            chatId = m.optInt("chatId", 0),
            senderId = m.getInt("senderId"),
            recipientId = m.optInt("recipientId", 0),
            text = m.optString("text", ""),
            isRead = m.optBoolean("isRead", false),
            createdAt = m.getLong("createdAt"),
            reaction = rawReaction,
            isEdited = m.optBoolean("isEdited", false),
            type = m.optString("type", "text"),
            mediaData = m.optString("mediaData", "")
        )
    }

    /**
     * Only id is required. Online is true if isOnline is true or is_online equals 1. lastSeen wins
     * when positive, else last_seen: {lastSeen: 0, last_seen: 1700} gives 1700, and neither
     * present gives 0.
     */
    internal fun parseUser(obj: JSONObject): User {
        // Accepts both camelCase and snake_case field names for online state and last seen.
        return User(
            id = obj.getInt("id"),
            phone = obj.optString("phone", ""),
            name = obj.optString("name", ""),
            username = obj.optString("username", ""),
            bio = obj.optString("bio", ""),
            avatar = obj.optString("avatar", ""),
            isOnline = obj.optBoolean("isOnline", false) || obj.optInt("is_online", 0) == 1,
            lastSeen = obj.optLong("lastSeen", 0L).takeIf { it > 0L } ?: obj.optLong("last_seen", 0L),
            isSelf = obj.optBoolean("isSelf", false)
        )
    }
}
