/*
 * Fetches the messages of one chat with an authenticated GET and parses each entry of the
 * "messages" array through ApiClient.parseMessage.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun getMessagesRequest(chatId: Int, token: String): Result<List<Message>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/chats/$chatId/messages")
                .addHeader("Authorization", "Bearer $token")
                .get().build()
            val response = ApiClient.client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            // An empty or non-JSON body throws here and becomes a failure through the catch.
            val obj = JSONObject(body)
            if (!response.isSuccessful) return@withContext Result.failure(Exception(obj.optString("error", "Не удалось загрузить сообщения")))
            val msgs = mutableListOf<Message>()
            // A missing array yields an empty list.
            val arr = obj.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until arr.length()) msgs.add(ApiClient.parseMessage(arr.getJSONObject(i)))
            Result.success(msgs)
        } catch (e: Exception) { Result.failure(e) }
    }
