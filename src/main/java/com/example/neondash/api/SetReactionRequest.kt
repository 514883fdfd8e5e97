/*
 * Posts a reaction for one message on the IO dispatcher and returns the reaction the server
 * reports, or null when it reports none. Every network or parsing error comes back as a failed
 * Result instead of being thrown.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun setReactionRequest(
    chatId: Int,
    messageId: Int,
    token: String,
    reaction: String,
): Result<String?> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply { put("reaction", reaction) }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/chats/$chatId/messages/$messageId/reaction")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        // A missing body becomes an empty string, which JSONObject rejects, so that case ends in
        // the catch block.
        val json = JSONObject(response.body?.string() ?: "")
        if (response.isSuccessful && json.optBoolean("success", false)) {
            // пустая строка или "null" — реакции нет
            val r = json.optString("reaction")
            Result.success(if (r.isEmpty() || r == "null") null else r)
        } else {
            Result.failure(Exception(json.optString("error", "Ошибка реакции")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
