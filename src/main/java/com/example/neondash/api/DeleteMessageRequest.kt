/*
 * Deletes one message from a chat with an authenticated DELETE. The result is success(true) only
 * on a 2xx status with "success": true, and otherwise carries the server's "error" text or a
 * default message.
 */
package com.example.neondash.api

import okhttp3.Request
import org.json.JSONObject

internal suspend fun deleteMessageRequest(chatId: Int, messageId: Int, token: String): Result<Boolean> = try {
    val request = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/chats/$chatId/messages/$messageId")
        .addHeader("Authorization", "Bearer $token")
        .delete()
        .build()

    val response = ApiClient.client.newCall(request).execute()
    val body = response.body?.string() ?: ""
    val json = JSONObject(body)
    if (response.isSuccessful && json.optBoolean("success", false)) {
        Result.success(true)
    } else {
        Result.failure(Exception(json.optString("error", "Ошибка удаления")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
