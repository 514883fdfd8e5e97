/*
 * Sends edited message text as a JSON PUT with a bearer token, and returns the updated message
 * parsed by ApiClient.parseMessage.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun editMessageRequest(
        chatId: Int,
        messageId: Int,
        token: String,
        text: String
    ): Result<Message> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("text", text)
            }
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/chats/$chatId/messages/$messageId")
                .addHeader("Authorization", "Bearer $token")
                .put(json.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
                .build()
            val response = ApiClient.client.newCall(request).execute()
            // An empty body makes the JSONObject constructor throw, and the catch turns that into
            // a failure.
            val body = response.body?.string().orEmpty()
            val obj = JSONObject(body)
            // Success needs both a 2xx status and "success" set to true. Otherwise the server's
            // "error" text, or the default message, becomes the failure.
            if (response.isSuccessful && obj.optBoolean("success", false)) {
                Result.success(ApiClient.parseMessage(obj.getJSONObject("message")))
            } else {
                Result.failure(Exception(obj.optString("error", "Ошибка изменения")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
