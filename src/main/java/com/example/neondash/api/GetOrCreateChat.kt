/*
 * Asks the server for the chat with a recipient by posting an empty JSON object, and returns the
 * chat id paired with the parsed partner.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun getOrCreateChatRequest(recipientId: Int, token: String): Result<Pair<Int, User>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/chats/with/$recipientId")
                .addHeader("Authorization", "Bearer $token")
                .post("{}".toRequestBody(ApiClient.JSON_MEDIA_TYPE))
                .build()
            val response = ApiClient.client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            // The outcome rests on the body alone. A missing "chatId" or "partner", or an
            // unparsable body, throws and becomes a failure.
            val obj = JSONObject(body)
            val chatId = obj.getInt("chatId")
            val partner = ApiClient.parseUser(obj.getJSONObject("partner"))
            Result.success(Pair(chatId, partner))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
