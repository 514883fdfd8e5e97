/*
 * Loads the caller's chats with an authenticated GET and turns each entry into a ChatItem. Each
 * ChatItem combines the parsed partner, an optional last message and counters from the JSON.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun getChatsRequest(token: String): Result<List<ChatItem>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/chats")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiClient.client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            val obj = JSONObject(body)
            // On a non-2xx status, the server's "error" field or the default text becomes the
            // failure message.
            if (!response.isSuccessful) return@withContext Result.failure(Exception(obj.optString("error", "Не удалось загрузить чаты")))

            val chats = mutableListOf<ChatItem>()
            val chatsArr = obj.optJSONArray("chats") ?: JSONArray()
            for (i in 0 until chatsArr.length()) {
                val c = chatsArr.getJSONObject(i)
                // "partner" and "chatId" are required. If either is missing in any entry, the call
                // throws and the whole list fails, because entries are not skipped one by one.
                val partnerObj = c.getJSONObject("partner")
                // An absent lastMessage gives null, and a missing unreadCount or updatedAt
                // defaults to 0.
                val lastMsgObj = c.optJSONObject("lastMessage")
                val lastMsg = lastMsgObj?.let { ApiClient.parseMessage(it) }
                chats.add(
                    ChatItem(
                        chatId = c.getInt("chatId"),
                        partner = ApiClient.parseUser(partnerObj),
                        lastMessage = lastMsg,
                        unreadCount = c.optInt("unreadCount", 0),
                        updatedAt = c.optLong("updatedAt", 0L)
                    )
                )
            }
            Result.success(chats)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
